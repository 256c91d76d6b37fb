package pro.zalvidor.claudectl.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.domain.Workspace
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.common.SegmentedRow
import pro.zalvidor.claudectl.ui.theme.MonoText
import pro.zalvidor.claudectl.ui.theme.extendedColors

/**
 * Dialog for adding a workspace. Path, auto-approve level and model all live in the view model's
 * draft, so the dialog keeps no local state. Add calls addWorkspace; the agent step runs only if
 * startsAgentAfterWorkspace was already true when Add was tapped.
 */
@Composable
private fun WorkspaceDialog(
    viewModel: AppViewModel,
    onBrowse: () -> Unit,
    onAgentStarted: () -> Unit,
) {
    val draft by viewModel.workspaceDraft.collectAsStateWithLifecycle()
    // stringResource is composable and cannot be called inside the click callback, so the message
    // is resolved here with a literal "%s" left in it and filled with the workspace name later.
    val addedTemplate = stringResource(R.string.ws_added, "%s")

    AlertDialog(
        onDismissRequest = viewModel::dismissDialog,
        confirmButton = {
            TextButton(onClick = {
                // Read before adding, since adding the workspace may reset this flag.
                val startAgent = viewModel.startsAgentAfterWorkspace
                viewModel.addWorkspace { created ->
                    viewModel.flash(addedTemplate.format(created.name))
                    if (startAgent) {
                        // onAgentStarted is passed as the completion callback, so it runs only if
                        // pickSessionToResume invokes it.
                        viewModel.pickSessionToResume(created) { onAgentStarted() }
                    }
                }
            }) { Text(stringResource(R.string.action_add)) }
        },
        dismissButton = {
            TextButton(onClick = viewModel::dismissDialog) { Text(stringResource(R.string.action_cancel)) }
        },
        title = { Text(stringResource(R.string.ws_new_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    stringResource(R.string.ws_new_body),
                    color = extendedColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Each keystroke goes through updateWorkspaceDraft, and the field shows draft.path
                // as collected back from the view model.
                OutlinedTextField(
                    value = draft.path,
                    onValueChange = { value ->
                        viewModel.updateWorkspaceDraft { it.copy(path = value) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MonoText.medium,
                    label = { Text(stringResource(R.string.ws_path)) },
                    placeholder = { Text(stringResource(R.string.ws_path_hint)) },
                    singleLine = true,
                )
                TextButton(onClick = onBrowse) { Text(stringResource(R.string.ws_pick_in_browser)) }

                Text(
                    stringResource(R.string.ws_default_autoapprove),
                    color = extendedColors.muted,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Segments appear in this list's order, labelled with the raw enum constant names
                // rather than string resources.
                SegmentedRow(
                    options = listOf(
                        AutoApproveLevel.OFF,
                        AutoApproveLevel.EDITS,
                        AutoApproveLevel.ALLOWLIST,
                    ),
                    selected = draft.level,
                    label = { it.name },
                    onSelect = { value ->
                        viewModel.updateWorkspaceDraft { it.copy(level = value) }
                    },
                )
                Text(
                    stringResource(R.string.ws_default_model),
                    color = extendedColors.muted,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Model ids from KNOWN_MODELS are shown unchanged as segment labels.
                SegmentedRow(
                    options = Workspace.KNOWN_MODELS,
                    selected = draft.model,
                    label = { it },
                    onSelect = { value ->
                        viewModel.updateWorkspaceDraft { it.copy(model = value) }
                    },
                    scrollable = true,
                )
            }
        },
    )
}

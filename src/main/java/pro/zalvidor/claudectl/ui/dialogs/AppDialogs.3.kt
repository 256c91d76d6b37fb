package pro.zalvidor.claudectl.ui.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.theme.MonoText
import pro.zalvidor.claudectl.ui.theme.extendedColors

@Composable
private fun WorkspacePicker(viewModel: AppViewModel, onStarted: () -> Unit) {
    // Both flows are collected here, so the rows and busy notes recompose whenever either list
    // changes.
    val workspaces by viewModel.workspaces.collectAsStateWithLifecycle()
    val agents by viewModel.agents.collectAsStateWithLifecycle()
    AlertDialog(
        onDismissRequest = viewModel::dismissDialog,
        confirmButton = {
            TextButton(onClick = { viewModel.openWorkspaceDialog(fromPicker = true) }) {
                Text(stringResource(R.string.agent_new_add_workspace))
            }
        },
        dismissButton = {
            TextButton(onClick = viewModel::dismissDialog) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = { Text(stringResource(R.string.agent_new_title)) },
        text = {
            Column {
                // When the list is empty, no rows follow, and the add-workspace button is the only
                // way forward.
                Text(
                    stringResource(
                        if (workspaces.isEmpty()) R.string.agent_new_no_workspaces else R.string.agent_new_body
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = extendedColors.muted,
                )
                Spacer(Modifier.size(8.dp))
                workspaces.forEach { ws ->
                    // A non-shell agent already running in this workspace, if any
                    val busy = agents.firstOrNull { it.workspaceId == ws.id && !it.isShell }
                    // clickable comes before padding, so the vertical padding is part of the tap
                    // target. The row stays tappable even when an agent is busy here, and
                    // onStarted runs only through the pickSessionToResume callback.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { viewModel.pickSessionToResume(ws) { onStarted() } }
                            .padding(vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icons carry no content description because the row's text already
                        // names the workspace.
                        Icon(
                            Icons.Filled.FolderOpen, null, Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.width(11.dp))
                        // weight(1f) gives the text column the leftover width, so long paths
                        // ellipsize instead of pushing the chevron off the row.
                        Column(Modifier.weight(1f)) {
                            Text(ws.name, style = MaterialTheme.typography.bodyMedium)
                            Text(
                                ws.path + " · " + ws.model,
                                color = extendedColors.faint,
                                style = MonoText.small,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The busy note is informational only. It takes the first matching
                            // non-shell agent, so with several only one name is shown.
                            if (busy != null) {
                                Text(
                                    stringResource(R.string.agent_new_busy, busy.name),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = extendedColors.muted,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = extendedColors.faint)
                    }
                }
            }
        },
    )
}

package pro.zalvidor.claudectl.ui.dialogs

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.ui.AppDialog
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.levelShortLabel
import pro.zalvidor.claudectl.ui.levelTitle
import pro.zalvidor.claudectl.ui.theme.extendedColors

/**
 * Per-agent auto-approve sheet. Reads the live agents list and shows the approval
 * levels for the agent with the given id; nothing is shown if that agent is gone.
 */
@Composable
private fun AutoApproveSheet(viewModel: AppViewModel, agentId: String) {
    val agents by viewModel.agents.collectAsStateWithLifecycle()
    val agent = agents.firstOrNull { it.id == agentId } ?: return
    // Placeholders are kept so the template can be filled in when a level is picked.
    val levelChangedTemplate = stringResource(R.string.aa_level_changed, "%1\$s", "%2\$s")
    // Keyed on viewModel so the same dismiss lambda is reused across recompositions. Both the
    // outside tap and the Done button call it.
    val onDismiss = remember(viewModel) { viewModel::dismissDialog }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.aa_sheet_title, agent.name)) },
        text = {
            Column {
                Text(
                    stringResource(R.string.aa_sheet_body),
                    style = MaterialTheme.typography.bodySmall,
                    color = extendedColors.muted,
                )
                Text(
                    stringResource(R.string.aa_level_pending),
                    style = MaterialTheme.typography.bodySmall,
                    color = extendedColors.muted,
                )
                Spacer(Modifier.size(8.dp))
                // There is one row per level, in enum declaration order.
                AutoApproveLevel.entries.forEach { level ->
                    val title = stringResource(levelTitle(level))
                    val short = stringResource(levelShortLabel(level))
                    // The keys include agent, the template and the short label, so the click
                    // handler is rebuilt when any of them changes and never flashes a stale name
                    // or label.
                    val onClick = remember(level, viewModel, agent, levelChangedTemplate, short) {
                        {
                            // Level ALL is never applied from this sheet. It opens a ConfirmLevel3
                            // dialog with the agent's id, name and path instead, so no level
                            // change or flash happens here for it.
                            if (level == AutoApproveLevel.ALL) {
                                viewModel.showDialog(
                                    AppDialog.ConfirmLevel3(agent.id, agent.name, agent.path),
                                )
                            } else {
                                viewModel.applyLevel(agent.id, level)
                                // The template's %1$s takes the agent name and %2$s the short
                                // level label.
                                viewModel.flash(
                                    String.format(levelChangedTemplate, agent.name, short),
                                )
                            }
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable(onClick = onClick)
                            .padding(vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier.size(16.dp).clip(RoundedCornerShape(8.dp))
                                .border(
                                    width = if (agent.level == level) 5.dp else 1.5.dp,
                                    color = if (level == AutoApproveLevel.ALL) extendedColors.danger
                                            else MaterialTheme.colorScheme.primary,
                                    shape = RoundedCornerShape(8.dp),
                                ),
                        )
                        Spacer(Modifier.width(11.dp))
                        Text(
                            title,
                            color = if (level == AutoApproveLevel.ALL) extendedColors.danger
                                    else MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) } },
    )
}

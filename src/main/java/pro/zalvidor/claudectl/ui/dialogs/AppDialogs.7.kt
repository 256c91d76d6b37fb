package pro.zalvidor.claudectl.ui.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.agent.SlashCommands
import pro.zalvidor.claudectl.agent.SlashGroup
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.commandDescription
import pro.zalvidor.claudectl.ui.commandGroupTitle
import pro.zalvidor.claudectl.ui.theme.MonoText
import pro.zalvidor.claudectl.ui.theme.extendedColors

// The command menu dialog: an alert whose scrollable body lists every slash
// command grouped by its group, each row running the command for the agent
// when clicked.

@Composable
private fun CommandMenu(
    viewModel: AppViewModel,
    agentId: String,
) = AlertDialog(
    onDismissRequest = viewModel::dismissDialog,
    confirmButton = {},
    dismissButton = {
        TextButton(onClick = viewModel::dismissDialog) {
            // The confirm slot is empty, so Close is the only button.
            Text(stringResource(R.string.action_close))
        }
    },
    title = { Text(stringResource(R.string.cmd_menu_title)) },
    text = {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // This intro text sits inside the scrolling column, so it scrolls away with the list.
            Text(
                stringResource(R.string.cmd_menu_body),
                style = MaterialTheme.typography.bodySmall,
                color = extendedColors.muted,
            )
            // Groups appear in the declaration order of SlashGroup's entries, and each title is
            // drawn even when the group has no commands.
            SlashGroup.entries.forEach { group ->
                Text(
                    text = stringResource(commandGroupTitle(group)),
                    style = MaterialTheme.typography.labelMedium,
                    color = extendedColors.faint,
                    modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
                )
                // Clipping comes before clickable so the ripple follows the small rounded shape,
                // and padding comes after it so the padded area also responds to taps.
                SlashCommands.of(group).forEach { command ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(MaterialTheme.shapes.small)
                            .clickable { viewModel.runCommand(agentId, command) }
                            .padding(horizontal = 4.dp, vertical = 8.dp),
                    ) {
                        // The weight gives the text column the row's remaining width, so long
                        // descriptions wrap rather than overflow.
                        Column(Modifier.weight(1f)) {
                            // Destructive commands are drawn in the danger color so they stand
                            // apart from the others.
                            Text(
                                command.command,
                                style = MonoText.medium,
                                color = if (command.destructive) extendedColors.danger else MaterialTheme.colorScheme.primary,
                            )
                            Text(
                                stringResource(commandDescription(command)),
                                style = MaterialTheme.typography.bodySmall,
                                color = extendedColors.muted,
                            )
                        }
                    }
                }
            }
        }
    },
)

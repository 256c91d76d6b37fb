/*
 * Renders a screen for running a command in a chosen directory and browsing earlier runs.
 * ExecScreen collects the view model's exec state and connection state, and keeps the command text
 * and an editable directory locally. It sends each submission through runCommand, and results come
 * back only through the collected state's history, which feeds the lazy list. ExecCard draws one
 * history entry and derives its border and exit label from exitCode, where null means the run has
 * not finished. While state.running is true, a spinner replaces the send button and run() refuses
 * to submit.
 */
package pro.zalvidor.claudectl.ui.screens.exec

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.ExecEntry
import pro.zalvidor.claudectl.ui.common.NocturneCard
import pro.zalvidor.claudectl.ui.common.Mono
import pro.zalvidor.claudectl.ui.theme.MonoText
import pro.zalvidor.claudectl.ui.theme.extendedColors

@Composable
fun ExecScreen(viewModel: AppViewModel) {
    // The exec state supplies the history list, the running flag and the directory, and collection
    // pauses while the lifecycle is below STARTED.
    val state by viewModel.exec.collectAsStateWithLifecycle()
    // connection.isUsable enables the command field and the play button, and shows the warning
    // text below them when it is false.
    val connection by viewModel.connectionState.collectAsStateWithLifecycle()
    // Plain remember keeps the typed command across recompositions but not across configuration
    // changes.
    var command by remember { mutableStateOf("") }
    // Local editable copy of the directory; `remember(state.directory)`
    // re-creates the text holder each time the VM directory changes.
    var directoryInput by remember(state.directory) { mutableStateOf(state.directory) }

    val clipboard = LocalClipboardManager.current
    val copiedText = stringResource(R.string.exec_copied)

    // Sends the trimmed command in the entered directory ("~" when blank) and clears the input.
    fun run() {
        // Trimming turns "  ls  " into "ls", and a whitespace-only command becomes empty and is
        // ignored, which matches the isNotBlank check on the play button.
        val text = command.trim()
        if (text.isNotEmpty() && !state.running) {
            // A blank directory such as "   " trims to "" and is sent as "~". The command box is
            // cleared only after the request has been handed off.
            viewModel.runCommand(directoryInput.trim().ifEmpty { "~" }, text)
            command = ""
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Input card: directory field above the command row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Edits stay local until a run, and a later change to the view model's directory
            // replaces whatever the user typed here.
            OutlinedTextField(
                value = directoryInput,
                onValueChange = { directoryInput = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MonoText.large,
                label = { Text(stringResource(R.string.exec_directory)) },
                singleLine = true,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the command field the row's leftover width, so the button or
                // spinner sits at the right end. The Send IME action goes through the same run()
                // guard as the button.
                OutlinedTextField(
                    value = command,
                    onValueChange = { command = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(stringResource(R.string.exec_placeholder)) },
                    singleLine = true,
                    enabled = connection.isUsable,
                    textStyle = MonoText.large,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Send,
                    ),
                    keyboardActions = KeyboardActions(onSend = {
                        run()
                    }),
                )
                Spacer(Modifier.width(6.dp))
                // While a command is running the button is not composed at all, so it cannot be
                // tapped to start a second command.
                if (state.running) {
                    CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        modifier = Modifier
                            .padding(12.dp)
                            .width(20.dp)
                            .height(20.dp),
                    )
                } else {
                    // The enabled condition mirrors run(), and run() still checks running and
                    // emptiness itself because the keyboard Send action bypasses this button.
                    IconButton(
                        onClick = {
                            run()
                        },
                        enabled = connection.isUsable && command.isNotBlank(),
                    ) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = null)
                    }
                }
            }
            // This reuses the files screen's no-connection string instead of an exec-specific one.
            if (!connection.isUsable) {
                Text(
                    text = stringResource(R.string.files_no_connection),
                    color = extendedColors.danger,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // weight(1f) gives the list all the height left below the input card, and the list scrolls
        // inside it.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The placeholder item is added only when the history is empty, and in that case the
            // items call below adds nothing.
            if (state.history.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.exec_empty),
                        color = extendedColors.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Keying by id keeps each card's remembered scroll positions with the right entry when
            // the history grows or reorders, and LazyColumn requires the ids to be unique. Copy
            // takes only stdout, not stderr or the error text. Rerun uses the entry's stored
            // directory and command.
            items(state.history, key = { it.id }) { entry ->
                ExecCard(
                    entry = entry,
                    onCopy = {
                        clipboard.setText(AnnotatedString(entry.stdout))
                    },
                    onRerun = {
                        viewModel.runCommand(entry.directory, entry.command)
                    },
                )
            }
        }
    }
}

@Composable
private fun ExecCard(
    entry: ExecEntry,
    onCopy: () -> Unit,
    onRerun: () -> Unit,
) {
    // exitOk is also false while exitCode is null, which is why the when below checks for null
    // first.
    val exitOk = entry.exitCode == 0
    // An exit code of 0 gives a half-transparent primary border, 127 gives dangerDim, and null
    // gives outlineVariant.
    val border = when {
        entry.exitCode == null -> MaterialTheme.colorScheme.outlineVariant
        exitOk -> MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
        else -> extendedColors.dangerDim
    }
    NocturneCard(borderColor = border) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Mono(
                text = entry.directory,
                modifier = Modifier.weight(1f),
                color = extendedColors.faint,
            )
            // Copying the value into a local lets the null check smart-cast it to Int for the
            // format argument.
            val exitCode = entry.exitCode
            if (exitCode != null) {
                Text(
                    text = stringResource(R.string.exec_exit_code, exitCode),
                    color = if (exitOk) MaterialTheme.colorScheme.primary else extendedColors.danger,
                    style = MonoText.small,
                )
            } else {
                // A null exit code is shown as the running label instead of a number.
                Text(
                    text = stringResource(R.string.exec_running),
                    color = extendedColors.muted,
                    style = MonoText.small,
                )
            }
        }
        // The command is echoed with a prompt prefix, so "ls -la" appears as "$ ls -la".
        Text(
            text = "$ ${entry.command}",
            style = MonoText.large,
        )
        // Empty stdout skips both the spacer and the text, so no blank gap is left.
        if (entry.stdout.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            // horizontalScroll stops long output lines from wrapping, and each output block gets
            // its own scroll state.
            Text(
                text = entry.stdout,
                style = MonoText.small,
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
            )
        }
        if (entry.stderr.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = entry.stderr,
                style = MonoText.small,
                color = extendedColors.danger,
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
            )
        }
        // The error text has no horizontal scroll, so it wraps within the card width.
        entry.error?.let {
            Spacer(Modifier.height(4.dp))
            Text(text = it, style = MonoText.small, color = extendedColors.danger)
        }
        // The copy and rerun buttons are right-aligned, with copy first.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            TextButton(onClick = onCopy) {
                Text(stringResource(R.string.exec_copy))
            }
            TextButton(onClick = onRerun) {
                Text(stringResource(R.string.exec_rerun))
            }
        }
    }
}

/*
 * The screen for one agent's live terminal. TerminalScreen reads agents, selection, connection and
 * settings from AppViewModel, picks the agent to show and keys AgentTerminal on its id.
 * AgentTerminal collects that agent's screen flow, measures a monospace cell to work out how many
 * columns and rows fit, and sends that size to the PTY after a settle delay. It keeps the prompt
 * draft mirrored into the view model, and sends keys, prompts and dialog requests through it. It
 * marks the agent as on screen for as long as it is composed. AgentBar, QuickKeys and
 * connectionNotice render the controls and state around the output.
 */
package pro.zalvidor.claudectl.ui.screens.terminal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardReturn
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.agent.AgentStatus
import pro.zalvidor.claudectl.ssh.ConnectionState
import pro.zalvidor.claudectl.terminal.TerminalKeys
import pro.zalvidor.claudectl.terminal.TerminalScreen
import pro.zalvidor.claudectl.ui.AppDialog
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.common.StatusDot
import pro.zalvidor.claudectl.ui.common.Tag
import pro.zalvidor.claudectl.ui.levelShortLabel
import pro.zalvidor.claudectl.ui.screens.servers.statusColor
import pro.zalvidor.claudectl.ui.theme.MonoText
import pro.zalvidor.claudectl.ui.theme.extendedColors

/**
 * The live terminal of the selected agent: a row to switch between agents, the output, the
 * auto-approve bar and usage chips, the quick keys and the prompt field. Copying the transcript,
 * files and the exec console sit in the root's top bar.
 */
@Composable
fun TerminalScreen(
    viewModel: AppViewModel,
    onBack: () -> Unit,
    onOpenAutoapprove: () -> Unit,
) {
    // Each flow is collected with collectAsStateWithLifecycle, which stops collecting while the
    // lifecycle is below STARTED.
    val agents by viewModel.agents.collectAsStateWithLifecycle()
    val selectedId by viewModel.selectedAgentId.collectAsStateWithLifecycle()
    val connection by viewModel.connectionStatus.collectAsStateWithLifecycle()
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    // Falls back to the first agent when none is selected or the selected one is gone.
    val agent = agents.find { it.id == selectedId } ?: agents.firstOrNull()
    // The fallback becomes the selection, so the top bar and notifications follow what is shown.
    LaunchedEffect(agent?.id, selectedId) {
        // The id check ends the loop: if selectedId "b" is gone and agents are [a, c], "a" is
        // selected once, the effect reruns with selectedId "a" and makes no further call.
        if (agent != null && agent.id != selectedId) viewModel.selectAgent(agent.id)
    }

    Column(Modifier.fillMaxSize()) {
        // The switcher is given the shown agent's id, not selectedId, so the fallback agent's chip
        // is highlighted even before the selection catches up.
        AgentSwitcher(agents, agent?.id, onAll = onBack, onSelect = { viewModel.selectAgent(it) })
        // With no agents at all there is nothing to fall back to, so the empty notice with a way
        // back to the list is shown in place of a terminal.
        if (agent == null) {
            Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(R.string.agents_empty),
                    color = extendedColors.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                TextButton(onClick = onBack) { Text(stringResource(R.string.terminal_all_agents)) }
            }
        } else {
            // Keyed on the agent, so the draft, the scroll position and the measured size start
            // over when another agent is shown.
            key(agent.id) {
                // The connection state is looked up by the agent's profile id, so agents on one
                // server share a state.
                AgentTerminal(
                    agent = agent,
                    state = connection.stateFor(agent.profileId),
                    fontSizeSp = settings.terminalFontSizeSp,
                    viewModel = viewModel,
                    onOpenAutoapprove = onOpenAutoapprove,
                )
            }
        }
    }
}

/** Chips of every agent, after an "all agents" chip that leads back to the list. */
@Composable
private fun AgentSwitcher(
    agents: List<Agent>,
    selectedId: String?,
    onAll: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // The row scrolls sideways, so any number of agents fit.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The "all agents" chip is never marked selected; it only navigates back.
        FilterChip(
            selected = false,
            onClick = onAll,
            label = { Text(stringResource(R.string.terminal_all_agents)) },
        )
        // One chip per agent, in list order, each with its status dot and a single-line name.
        agents.forEach { agent ->
            FilterChip(
                selected = agent.id == selectedId,
                onClick = { onSelect(agent.id) },
                label = { Text(agent.name, maxLines = 1) },
                leadingIcon = { StatusDot(statusColor(agent.status)) },
            )
        }
    }
}

/**
 * Wraps one agent's terminal: the output, the usage and auto-approve bar, the quick keys and the
 * prompt row, stacked in that order.
 */
@Composable
private fun AgentTerminal(
    agent: Agent,
    state: ConnectionState,
    fontSizeSp: Int,
    viewModel: AppViewModel,
    onOpenAutoapprove: () -> Unit,
) {
    // Asked again when the agent changes, in case its session was not there yet.
    val flow = remember(agent) { viewModel.screenOf(agent.id) ?: MutableStateFlow(TerminalScreen.empty) }
    // The flow's value can be null, which is why the output falls back to an empty screen at 516.
    val screen by flow.collectAsStateWithLifecycle()
    val palette = extendedColors.terminal
    // The draft is read from the view model once; because the parent keys on the agent id, each
    // agent starts from its own stored draft.
    var draft by remember { mutableStateOf(viewModel.draftOf(agent.id)) }
    // The size stays zero until onSizeChanged reports one, so the first pass gives zero columns
    // and rows and skips the resize.
    var size by remember { mutableStateOf(IntSize.Zero) }

    // While this terminal is composed it counts as on screen; leaving clears it.
    DisposableEffect(Unit) {
        // With Unit as its key this registers once per composition; switching agents disposes the
        // old one through the parent's key and registers the new id.
        viewModel.setTerminalOnScreen(agent.id)
        ClearTerminalOnScreen(viewModel)
    }

    // One cell of the output's text style, measured over a run of characters so the width keeps
    // its fraction; the PTY gets as many columns and rows as fit the visible area.
    val measurer = rememberTextMeasurer()
    val style = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace, fontSize = fontSizeSp.sp)
    // The sample is measured again only when the style changes, for example when the font size
    // setting changes.
    val cell = remember(style) { measurer.measure("M".repeat(CELL_SAMPLE), style, softWrap = false) }
    // The average width of one glyph is the sample width divided by 100; for example 843 px / 100
    // = 8.43, and a 400 px box gives 47.4, truncated to 47 columns.
    val columns = (size.width / (cell.size.width.toFloat() / CELL_SAMPLE)).toInt()
    // Integer division: a 700 px box with 20 px lines gives 35 rows; a zero cell height gives zero
    // rows and no resize.
    val rows = if (cell.size.height > 0) size.height / cell.size.height else 0
    // A change to any key cancels the coroutine that is waiting, so only the last size within the
    // settle time reaches the PTY.
    LaunchedEffect(columns, rows, state.isUsable) {
        if (columns <= 0 || rows <= 0 || !state.isUsable) return@LaunchedEffect
        // Waits for the size to settle, e.g. while the keyboard slides in.
        delay(RESIZE_SETTLE_MILLIS)
        // Sent only when there are positive columns and rows and the connection is usable, after
        // the delay.
        viewModel.resizeTerminal(agent.id, columns, rows)
    }

    Column(Modifier.fillMaxSize()) {
        // A notice line is shown only for states where connectionNotice returns a string.
        connectionNotice(state)?.let { notice ->
            Text(
                stringResource(notice),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
                color = extendedColors.danger,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The box takes all the height left by the other rows, and its measured size is what the
        // column and row counts are based on.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .onSizeChanged { size = it },
        ) {
            // Falls back to an empty screen while the flow's value is null.
            TerminalOutput(screen ?: TerminalScreen.empty, palette, fontSizeSp, Modifier.fillMaxSize())
        }
        // Auto-approve and usage apply to Claude agents only, not to plain shells.
        if (!agent.isShell) {
            AgentBar(agent, viewModel, onOpenAutoapprove)
        }
        // Quick keys are disabled while the connection is not usable, and the command menu is
        // hidden for shells.
        QuickKeys(
            enabled = state.isUsable,
            onCommands = { viewModel.showDialog(AppDialog.CommandMenu(agent.id)) },
            onKey = { viewModel.sendKey(agent.id, it.bytes) },
            showCommands = !agent.isShell,
        )
        Row(
            Modifier.fillMaxWidth().padding(start = 10.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each edit updates both the local draft and the view model's copy, so the text is
            // still there after leaving and coming back to this agent.
            OutlinedTextField(
                value = draft,
                onValueChange = {
                    draft = it
                    viewModel.setDraft(agent.id, it)
                },
                modifier = Modifier.weight(1f),
                enabled = state.isUsable,
                placeholder = {
                    Text(stringResource(if (agent.isShell) R.string.terminal_shell_hint else R.string.terminal_prompt_hint))
                },
                textStyle = MonoText.large,
                maxLines = 4,
            )
            // Ctrl-C, offered while the agent is working.
            if (agent.status == AgentStatus.RUNNING) {
                // Sends the interrupt bytes through the same sendKey path as the quick keys.
                IconButton(onClick = { viewModel.sendKey(agent.id, TerminalKeys.CTRL_C) }, enabled = state.isUsable) {
                    Icon(
                        Icons.Filled.Stop,
                        contentDescription = stringResource(R.string.terminal_interrupt),
                        tint = extendedColors.danger,
                    )
                }
            }
            // An empty draft sends a bare Enter, e.g. to confirm what the terminal shows.
            IconButton(
                onClick = {
                    viewModel.sendPrompt(agent.id, draft)
                    draft = ""
                },
                enabled = state.isUsable,
            ) {
                // A draft that is blank, whitespace only included, shows the Enter icon; anything
                // else shows the send icon.
                if (draft.isBlank()) {
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardReturn,
                        contentDescription = stringResource(R.string.terminal_send_enter),
                    )
                } else {
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        contentDescription = stringResource(R.string.terminal_send),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}

/** The agent's auto-approve level (tap: the sheet) and its usage chips (tap: the usage sheet). */
@Composable
private fun AgentBar(agent: Agent, viewModel: AppViewModel, onOpenAutoapprove: () -> Unit) {
    // The level area, the usage chips and the settings button, in one row.
    Row(
        Modifier.fillMaxWidth().padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Tapping the level area opens the auto-approve sheet dialog for this agent, while the
        // Tune button at 629 calls onOpenAutoapprove, so the two lead to different places.
        Row(
            Modifier
                .weight(1f)
                .clickable { viewModel.showDialog(AppDialog.AutoApproveSheet(agent.id)) }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Gavel,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                stringResource(R.string.terminal_autoapprove_bar, stringResource(levelShortLabel(agent.level))),
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
            )
        }
        // Chips appear only when usage exists and is not empty, and each chip appears only when
        // its own value is non-null.
        val usage = agent.usage
        if (usage != null && !usage.isEmpty) {
            // One clickable modifier is shared by both chips, and each of them opens the same
            // usage sheet.
            val openUsage = Modifier.clickable { viewModel.showDialog(AppDialog.UsageSheet(agent.id)) }
            // The context chip shows the remaining percentage and turns to the danger colour when
            // isContextLow.
            usage.remainingPercent?.let { left ->
                Box(openUsage) {
                    Tag(
                        stringResource(R.string.usage_chip_context, left),
                        color = if (usage.isContextLow) extendedColors.danger else extendedColors.muted,
                    )
                }
            }
            // The five-hour chip shows the used percentage of that window and turns to the danger
            // colour when it is near its limit.
            usage.fiveHour?.let { window ->
                Box(openUsage) {
                    Tag(
                        stringResource(R.string.usage_chip_five_hour, window.usedPercent),
                        color = if (window.isNearLimit()) extendedColors.danger else extendedColors.muted,
                    )
                }
            }
        }
        // Opens the auto-approve screen through the caller's navigation callback.
        IconButton(onClick = onOpenAutoapprove) {
            Icon(Icons.Filled.Tune, contentDescription = stringResource(R.string.aa_title))
        }
    }
}

/** The slash-command menu, then one button per quick key. */
@Composable
private fun QuickKeys(
    enabled: Boolean,
    showCommands: Boolean,
    onCommands: () -> Unit,
    onKey: (TerminalKeys.QuickKey) -> Unit,
) {
    // The key row scrolls sideways, so every key stays reachable on narrow screens.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 10.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showCommands) {
            IconButton(onClick = onCommands, enabled = enabled) {
                Icon(Icons.Filled.Menu, contentDescription = stringResource(R.string.cmd_menu))
            }
        }
        // One outlined button per QuickKey entry, in declaration order, each labelled in the
        // monospace style.
        TerminalKeys.QuickKey.entries.forEach { quickKey ->
            OutlinedButton(
                onClick = { onKey(quickKey) },
                enabled = enabled,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
            ) {
                Text(quickKey.label, style = MonoText.medium)
            }
        }
    }
}

/** The line shown above the output while the agent's server is not usable, or null. */
private fun connectionNotice(state: ConnectionState): Int? = when (state) {
    is ConnectionState.Connected -> null
    // Connecting is matched as a single object, the others by type; every remaining state, such as
    // Failed, reads as disconnected.
    ConnectionState.Connecting -> R.string.terminal_connecting
    is ConnectionState.Reconnecting -> R.string.terminal_conn_reconnecting
    else -> R.string.terminal_disconnected
}

/**
 * With 100 characters, rounding in the measured width is spread over the whole run rather than
 * landing on one cell; for example 8.43 px per cell instead of 8 or 9.
 */
private const val CELL_SAMPLE = 100
/**
 * Delay in milliseconds before a new size is sent to the PTY.
 */
private const val RESIZE_SETTLE_MILLIS = 300L

/*
 * Renders the screen for the selected server profile as one LazyColumn: a header, a summary, one
 * card per agent, rows for workspaces that have no running agent, and a limit notice. ServerScreen
 * collects the AppViewModel flows with lifecycle awareness and derives the connection state and
 * the profile's agent list. It passes these values to private item composables, which send every
 * tap back to the view model. Host-load watching starts when the screen enters composition and
 * stops when it leaves. Display probing runs again whenever the profile or its connection
 * usability changes.
 */
package pro.zalvidor.claudectl.ui.screens.servers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.agent.AgentStatus
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.domain.Workspace
import pro.zalvidor.claudectl.ssh.ConnectionState
import pro.zalvidor.claudectl.ui.AgentDashboard
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.common.Mono
import pro.zalvidor.claudectl.ui.common.NocturneCard
import pro.zalvidor.claudectl.ui.levelShortLabel
import pro.zalvidor.claudectl.ui.statusLabel
import pro.zalvidor.claudectl.ui.theme.extendedColors

@Composable
fun ServerScreen(
    viewModel: AppViewModel,
    onOpenAgents: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenDesktop: () -> Unit,
) {
    // Each flow is collected only while the lifecycle is at least started, so the screen stops
    // reacting to updates in the background.
    val agents by viewModel.agents.collectAsStateWithLifecycle()
    val workspaces by viewModel.workspaces.collectAsStateWithLifecycle()
    val connection by viewModel.connectionStatus.collectAsStateWithLifecycle()
    val stopping by viewModel.stoppingSessions.collectAsStateWithLifecycle()
    val loads by viewModel.hostLoad.collectAsStateWithLifecycle()
    val profile = viewModel.selectedProfile
    // With no selected profile the screen falls back to Disconnected and an empty agent list, so
    // every child below still gets a non-null value.
    val state = profile?.let { connection.stateFor(it.id) } ?: ConnectionState.Disconnected
    val list = profile?.let { AgentDashboard.agentsOf(it.id, agents) } ?: emptyList()
    val ctx = LocalContext.current
    val stopForced = stringResource(R.string.agent_stop_forced)
    val shellName = stringResource(R.string.terminal_shell_name)
    // A null value here means either no profile is selected or no load sample has arrived yet for
    // its id.
    val hostLoad = profile?.let { loads[it.id] }
    // Нагрузку хоста отслеживаем, пока экран на виду.
    DisposableEffect(Unit) {
        viewModel.watchHostLoad()
        // Keyed on Unit, so a profile change does not restart tracking. Every watchHostLoad is
        // paired with exactly one stopWatchingHostLoad when the screen leaves composition.
        onDispose { viewModel.stopWatchingHostLoad() }
    }
    // Наличие графического дисплея проверяем при каждом переходе соединения в рабочее состояние.
    val displays by viewModel.displays.collectAsStateWithLifecycle()
    // This is true only when a profile is selected, its display entry exists and hasGui is exactly
    // true. A missing entry or null hasGui reads as no display.
    val hasDisplay = profile != null && displays[profile.id]?.hasGui == true
    // Keyed on the profile id and isUsable, so it reruns on a profile switch or on any usability
    // flip. The probe is skipped unless the connection is usable. For example, going from unusable
    // to usable probes once, and dropping back does nothing.
    LaunchedEffect(profile?.id, state.isUsable) {
        if (state.isUsable) viewModel.probeDisplay()
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            ServerHeader(
                state,
                hostLoad,
                hasDisplay,
                onOpenDesktop,
                profile = profile,
                viewModel = viewModel,
                ctx = ctx,
                shellName = shellName,
                onOpenAgents = onOpenAgents,
            )
        }
        item {
            ServerSummary(
                agents = list,
                profile = profile,
                connectionState = state,
                viewModel = viewModel,
                stopping = stopping,
            )
        }
        // The notice only replaces the agent cards. Resumable workspaces and the limit notice
        // below are still emitted.
        if (list.isEmpty()) {
            item { NoAgentsNotice() }
        }
        // Keying by agent id keeps each card's composition state attached to its agent when the
        // list reorders. LazyColumn requires keys to be unique, so two agents with the same id
        // would fail.
        items(list, key = { it.id }) { agent ->
            AgentListItem(
                agent = agent,
                viewModel = viewModel,
                onOpenAgents = onOpenAgents,
                stopForced = stopForced,
                workspaces = workspaces,
                stopping = stopping,
            )
        }
        // Воркспейсы, для которых сейчас нет запущенного агента, — прошлые сессии для возобновления.
        val resumable = workspaces.filter { ws -> list.none { it.workspaceId == ws.id } }
        // For example, with workspaces A and B and one agent whose workspaceId is A, resumable is
        // [B]. The header and rows appear only when at least one workspace is left.
        if (resumable.isNotEmpty()) {
            item { IdleWorkspacesHeader() }
            // The "ws-" prefix keeps workspace keys apart from agent ids, which share this
            // LazyColumn's key space.
            items(resumable, key = { "ws-${it.id}" }) { ws ->
                IdleWorkspaceItem(ws, state, viewModel, onOpenAgents)
            }
        }
        // Shell sessions do not count toward the limit. With agentLimit 3, three agents plus one
        // shell give 3 >= 3, so the notice shows.
        if (profile != null && list.count { !it.isShell } >= profile.agentLimit) {
            item { ProfileLimitNotice(onOpenProfile) }
        }
    }
}

/**
 * A card for one running session. It shows status, name, path, tmux session and either a shell tag
 * or the model and auto-approve level, plus action buttons. Every action is a callback supplied by
 * the caller.
 */
@Composable
private fun AgentCard(
    agent: Agent,
    stopping: Boolean,
    onOpen: () -> Unit,
    onStop: () -> Unit,
    onDelete: () -> Unit,
    onDuplicate: () -> Unit,
    onRename: () -> Unit,
) {
    // Computed once so the status icon and the status label always share the same tint.
    val statusColor = statusColor(agent.status)
    // AWAITING_PERMISSION — сессия ждёт разрешения от пользователя.
    // Помечаем рамку цветом опасности — бросается в глаза, не читая статус.
    val borderColor =
        if (agent.status == AgentStatus.AWAITING_PERMISSION) {
            extendedColors.dangerDim
        } else {
            MaterialTheme.colorScheme.outlineVariant
        }
    NocturneCard(onClick = onOpen, borderColor = borderColor) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                statusIcon(agent.status),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = statusColor,
            )
            Spacer(Modifier.width(8.dp))
            // Имя — по ширине оставшегося места: длинное обрезается многоточием, а не переносом,
            // поэтому не теснит статус. Тап по имени заряжает переименование (= ✎).
            Text(
                text = agent.name,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier =
                    Modifier
                        .weight(1f)
                        .clickable(onClick = onRename),
            )
            // Does the same as tapping the name. Both routes call onRename.
            IconButton(onClick = onRename, modifier = Modifier.size(28.dp)) {
                RenameIcon()
            }
            Text(
                text = stringResource(statusLabel(agent.status)),
                color = statusColor,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Mono(agent.path)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Limited to one line so a long session name cannot push the tag or model texts onto
            // extra rows.
            Mono(agent.tmuxSession, color = extendedColors.faint, maxLines = 1)
            // A shell has no model or auto-approve level worth showing, so it gets only the tag.
            // Every other agent shows both.
            if (agent.isShell) {
                Text(
                    text = stringResource(R.string.terminal_shell_tag),
                    style = MaterialTheme.typography.labelSmall,
                    color = extendedColors.faint,
                )
            } else {
                Text(
                    text = agent.model,
                    style = MaterialTheme.typography.labelSmall,
                    color = extendedColors.faint,
                )
                // Уровень автоодобрения (АА) агента.
                Text(
                    text = "АА · ${stringResource(levelShortLabel(agent.level))}",
                    style = MaterialTheme.typography.labelSmall,
                    color = levelColor(agent.level),
                )
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            TextButton(onClick = onOpen) { OpenAgentLabel() }
            // Disabled while a stop is in flight, which blocks repeat stop requests. The label
            // also receives the flag to reflect that state.
            TextButton(onClick = onStop, enabled = !stopping) { StopButtonLabel(stopping) }
            // У шелла нет кнопок удаления и дублирования.
            if (!agent.isShell) {
                TextButton(onClick = onDelete) { DeleteAgentLabel() }
                TextButton(onClick = onDuplicate) { DuplicateAgentLabel() }
            }
        }
    }
}

/** Строка «прошлой сессии»: кнопка возобновляет сессию, кнопка удаления удаляет воркспейс. */
@Composable
private fun RecentRow(
    workspace: Workspace,
    enabled: Boolean,
    onResume: () -> Unit,
    onDelete: () -> Unit,
) {
    // Only the resume button depends on enabled. Delete stays tappable whatever the connection
    // state.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.History,
            contentDescription = null,
            tint = extendedColors.faint,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(11.dp))
        // The weighted column takes all the width left over, which keeps the resume and delete
        // buttons pinned to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                workspace.name,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
            )
            Mono(workspace.path, color = extendedColors.faint)
        }
        TextButton(onClick = onResume, enabled = enabled) { ResumeLabel() }
        IconButton(onClick = onDelete) { DeleteIcon() }
    }
}

/**
 * The when has no else branch, so adding an AgentStatus value breaks compilation until it is given
 * a colour here. AWAITING_PERMISSION shares the danger colour with ERROR.
 */
@Composable
internal fun statusColor(status: AgentStatus): Color =
    when (status) {
        AgentStatus.RUNNING, AgentStatus.STARTING -> MaterialTheme.colorScheme.primary
        AgentStatus.IDLE -> extendedColors.muted
        AgentStatus.AWAITING_PERMISSION, AgentStatus.ERROR -> extendedColors.danger
    }

/**
 * This is not composable because the icons do not depend on the theme. The branches mirror
 * statusColor, but here AWAITING_PERMISSION and ERROR get different icons.
 */
private fun statusIcon(status: AgentStatus): ImageVector =
    when (status) {
        AgentStatus.RUNNING, AgentStatus.STARTING -> Icons.Filled.Sync
        AgentStatus.IDLE -> Icons.Filled.CheckCircle
        AgentStatus.AWAITING_PERMISSION -> Icons.Filled.Warning
        AgentStatus.ERROR -> Icons.Filled.ErrorOutline
    }

/**
 * Only ALL and OFF get their own colours. Every other level falls through to the primary colour.
 */
@Composable
private fun levelColor(level: AutoApproveLevel): Color =
    when (level) {
        AutoApproveLevel.ALL -> extendedColors.danger
        AutoApproveLevel.OFF -> extendedColors.faint
        else -> MaterialTheme.colorScheme.primary
    }

/**
 * One agent of the list: opening selects it, stopping flashes [stopForced] when the agent had to
 * be killed, and duplicating starts a second agent in the same workspace.
 */
@Composable
private fun AgentListItem(
    agent: Agent,
    viewModel: AppViewModel,
    onOpenAgents: () -> Unit,
    stopForced: String,
    workspaces: List<Workspace>,
    stopping: Set<String>,
) {
    // The stopping flag is true only while this agent's id is in the set of sessions being
    // stopped. The stop callback flashes the message only when the view model reports that a
    // forced stop was needed.
    AgentCard(
        agent = agent,
        stopping = agent.id in stopping,
        onOpen = {
            viewModel.selectAgent(agent.id)
            onOpenAgents()
        },
        onStop = { viewModel.stopAgent(agent) { forced -> if (forced) viewModel.flash(stopForced) } },
        onDelete = { viewModel.requestDeleteAgent(agent) },
        // Without force the start asks first whether a second agent should work in the same
        // directory.
        onDuplicate = {
            workspaces.firstOrNull { it.id == agent.workspaceId }?.let { ws ->
                viewModel.startAgent(ws, onStarted = { onOpenAgents() })
            }
        },
        onRename = { viewModel.requestRenameAgent(agent) },
    )
}

/** A workspace with no agent running: resume one of its sessions, or delete it. */
@Composable
private fun IdleWorkspaceItem(
    workspace: Workspace,
    state: ConnectionState,
    viewModel: AppViewModel,
    onOpenAgents: () -> Unit,
) {
    // Resume is disabled unless the connection is usable. Navigation to the agents screen happens
    // only in the callback that pickSessionToResume invokes.
    RecentRow(
        workspace = workspace,
        enabled = state.isUsable,
        onResume = { viewModel.pickSessionToResume(workspace) { onOpenAgents() } },
        onDelete = { viewModel.requestDeleteWorkspace(workspace) },
    )
}

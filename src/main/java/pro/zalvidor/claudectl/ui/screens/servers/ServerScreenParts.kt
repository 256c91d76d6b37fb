/*
 * Composables for the server screen, driven by values the caller passes in: the connection state,
 * host load, profile and agent list. ServerHeader and ServerSummary turn that state into what is
 * visible and enabled, and their buttons call straight into AppViewModel (connect, disconnect, new
 * agent, shell, stop all), with the Context and profile passed along. The remaining small
 * composables each resolve one string resource or icon, so callers only have to place them. None
 * of them holds state of its own; every change shows up as a new state from the caller.
 */
package pro.zalvidor.claudectl.ui.screens.servers

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.ssh.ConnectionState
import pro.zalvidor.claudectl.ssh.HostLoad
import pro.zalvidor.claudectl.ui.AgentDashboard
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.common.Mono
import pro.zalvidor.claudectl.ui.common.NocturneCard
import pro.zalvidor.claudectl.ui.common.SectionLabel
import pro.zalvidor.claudectl.ui.common.StatusDot
import pro.zalvidor.claudectl.ui.common.Tag
import pro.zalvidor.claudectl.ui.theme.extendedColors

/**
 * The server's card: connection state with connect / disconnect, the host load while connected,
 * and, once usable, a new agent, a shell and the desktop when a display was found.
 */
@Composable
internal fun ServerHeader(
    state: ConnectionState,
    load: HostLoad?,
    hasDisplay: Boolean,
    onOpenDesktop: () -> Unit,
    profile: Profile?,
    viewModel: AppViewModel,
    ctx: Context,
    shellName: String,
    onOpenAgents: () -> Unit,
) {
    NocturneCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The same statusColorOf(state) call colours both the dot and the label, so the two
            // always match.
            StatusDot(statusColorOf(state))
            Spacer(Modifier.width(8.dp))
            Text(
                stringResource(statusLabelOf(state)),
                modifier = Modifier.weight(1f),
                color = statusColorOf(state),
                style = MaterialTheme.typography.labelMedium,
            )
            // Nothing to connect without a profile.
            if (profile != null) {
                // A pending or live connection can be dropped; any other state offers to connect.
                val live = state is ConnectionState.Connected || state is ConnectionState.Connecting ||
                    state is ConnectionState.Reconnecting
                if (live) {
                    // Disconnect is addressed by the profile id alone, while connect at 181 is
                    // handed the whole profile.
                    TextButton(onClick = { viewModel.disconnect(ctx, profile.id) }) {
                        Text(stringResource(R.string.action_disconnect))
                    }
                } else {
                    TextButton(onClick = { viewModel.connect(ctx, profile) }) {
                        Text(stringResource(R.string.action_connect))
                    }
                }
            }
        }
        // The target line shows whenever a profile exists, whatever the connection state.
        profile?.let { Mono(it.target) }
        // The smart cast to Failed is what gives access to reason, so the message appears only in
        // that state.
        if (state is ConnectionState.Failed) {
            Text(state.reason, color = extendedColors.danger, style = MaterialTheme.typography.bodySmall)
        }
        // The load section appears only while Connected, not while Reconnecting; load can still be
        // null here and is passed on unchanged.
        if (state is ConnectionState.Connected) {
            HostLoadSection(load)
        }
        // Every action in this row depends on isUsable, so a state that is not usable shows the
        // status and target without actions.
        if (state.isUsable) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                HeaderAction(Icons.Filled.Add, stringResource(R.string.agents_new)) { viewModel.requestNewAgent() }
                // openShell receives a callback that leads to the agents view; when that callback
                // runs is decided inside openShell.
                HeaderAction(Icons.Filled.Terminal, stringResource(R.string.terminal_open_shell)) {
                    viewModel.openShell(shellName) { onOpenAgents() }
                }
                // The desktop action appears only when the caller reports a display, and it calls
                // onOpenDesktop directly rather than going through the view model.
                if (hasDisplay) {
                    HeaderAction(Icons.Filled.DesktopWindows, stringResource(R.string.screen_title), onOpenDesktop)
                }
            }
        }
    }
}

/**
 * A text button with a small leading icon; the icon has no content description because the label
 * beside it already names the action.
 */
@Composable
private fun HeaderAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label)
    }
}

/** The agents' section: how many run of the profile's limit, and stop them all. */
@Composable
internal fun ServerSummary(
    agents: List<Agent>,
    profile: Profile?,
    connectionState: ConnectionState,
    viewModel: AppViewModel,
    stopping: Set<String>,
) {
    // The section label, the count tag, a flexible spacer and the stop-all button, in one row.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel(stringResource(R.string.server_agents_section))
        // Shells do not count toward the limit.
        profile?.let {
            // For example, two agents of this profile and a limit of three give the string with 2
            // and 3 filled in; AgentDashboard.agentCount does the counting by profile id.
            Tag(
                stringResource(R.string.server_agents_of_limit, AgentDashboard.agentCount(it.id, agents), it.agentLimit),
                color = MaterialTheme.colorScheme.primary,
                accent = true,
            )
        }
        // The weighted spacer takes the free width and pushes the stop button to the end of the
        // row.
        Spacer(Modifier.weight(1f))
        // Disabled while a stop is under way, so it cannot be asked twice.
        TextButton(
            onClick = { viewModel.requestStopSessions() },
            enabled = agents.isNotEmpty() && connectionState.isUsable && stopping.isEmpty(),
        ) {
            // The label reads as stopping while any session id is in the stopping set, and as
            // stop-all once it is empty.
            Text(stringResource(if (stopping.isEmpty()) R.string.agents_stop_all else R.string.agents_stopping))
        }
    }
}

@Composable
internal fun NoAgentsNotice() {
    Text(
        stringResource(R.string.agents_empty),
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        color = extendedColors.muted,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
internal fun IdleWorkspacesHeader() {
    SectionLabel(stringResource(R.string.agents_recent))
}

/** Shown once the profile's agent limit is reached; leads to the profile to raise it. */
@Composable
internal fun ProfileLimitNotice(onOpenProfile: () -> Unit) {
    // The dimmed danger border marks this card as a warning.
    NocturneCard(borderColor = extendedColors.dangerDim) {
        Text(stringResource(R.string.agent_limit_title), style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = onOpenProfile) { Text(stringResource(R.string.agent_limit_to_profile)) }
    }
}

@Composable
internal fun RenameIcon() {
    Icon(
        Icons.Filled.Edit,
        contentDescription = stringResource(R.string.agent_rename_title),
        modifier = Modifier.size(16.dp),
        tint = extendedColors.faint,
    )
}

@Composable
internal fun OpenAgentLabel() {
    Text(stringResource(R.string.action_open))
}

/**
 * The caller decides whether this agent is being stopped, and the label swaps to the stopping text
 * accordingly.
 */
@Composable
internal fun StopButtonLabel(stopping: Boolean) {
    Text(stringResource(if (stopping) R.string.agents_stopping else R.string.action_stop))
}

@Composable
internal fun DeleteAgentLabel() {
    // The danger colour sets deletion apart from the neutral actions.
    Text(stringResource(R.string.action_delete), color = extendedColors.danger)
}

@Composable
internal fun DuplicateAgentLabel() {
    Text(stringResource(R.string.action_duplicate))
}

@Composable
internal fun ResumeLabel() {
    Text(stringResource(R.string.agent_resume))
}

@Composable
internal fun DeleteIcon() {
    // The delete icon is tinted muted, unlike the danger-coloured delete label.
    Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.action_delete), tint = extendedColors.muted)
}

/*
 * Shows the list of saved SSH profiles as cards, each with its connection status, agent count
 * against its limit and, while connected, live CPU, RAM and disk meters. ServersScreen collects
 * four view-model flows and hands each card only its own profile's slice of them. ServerCard
 * arranges the card, HostLoadSection and LoadMeter draw the meters, and small helpers turn
 * kilobytes, seconds and connection states into text and colours. Host-load polling is started
 * when the screen enters composition and stopped when it leaves, so load data flows only while the
 * list is visible.
 */
package pro.zalvidor.claudectl.ui.screens.servers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.ssh.ConnectionState
import pro.zalvidor.claudectl.ssh.HostLoad
import pro.zalvidor.claudectl.ui.AgentDashboard
import pro.zalvidor.claudectl.ui.AppDialog
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.common.Mono
import pro.zalvidor.claudectl.ui.common.NocturneCard
import pro.zalvidor.claudectl.ui.common.StatusDot
import pro.zalvidor.claudectl.ui.common.Tag
import pro.zalvidor.claudectl.ui.theme.extendedColors

/**
 * Each card's actions first select the card's profile in the view model and only then call the
 * navigation callback, so the screen that opens sees that profile as the selection.
 */
@Composable
fun ServersScreen(
    viewModel: AppViewModel,
    onOpenProfile: () -> Unit,
    onOpenServer: () -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // list does not update in the background.
    val profiles by viewModel.profiles.collectAsStateWithLifecycle()
    val connection by viewModel.connectionStatus.collectAsStateWithLifecycle()
    val agents by viewModel.agents.collectAsStateWithLifecycle()
    val hostLoadByProfile by viewModel.hostLoad.collectAsStateWithLifecycle()

    // пока экран серверов открыт — следим за нагрузкой хостов
    DisposableEffect(Unit) {
        // Keyed on Unit, the effect runs once per entry into composition and is not restarted by
        // recomposition, so each watchHostLoad call is matched by exactly one
        // stopWatchingHostLoad.
        viewModel.watchHostLoad()
        onDispose { viewModel.stopWatchingHostLoad() }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        if (profiles.isEmpty()) {
            Text(
                stringResource(R.string.servers_empty),
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(32.dp),
                color = extendedColors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(14.dp, 12.dp, 14.dp, 96.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by profile id keeps each card's state tied to its profile when the list
                // changes; ids must be unique, because LazyColumn rejects duplicate keys.
                items(profiles, key = { it.id }) { profile ->
                    // Each card shows its own profile's connection state and agent count; a
                    // profile with no recorded state shows Disconnected.
                    val state = connection.stateFor(profile.id)
                    ServerCard(
                        profile = profile,
                        state = state,
                        agentCount = AgentDashboard.agentCount(profile.id, agents),
                        load = hostLoadByProfile[profile.id],
                        onOpen = {
                            viewModel.selectProfile(profile.id); onOpenServer()
                        },
                        onEdit = { viewModel.selectProfile(profile.id); onOpenProfile() },
                        // Deleting asks first; the dialog deletes the profile.
                        onDelete = { viewModel.showDialog(AppDialog.DeleteProfile(profile)) },
                    )
                }
                // A trailing 8dp spacer item adds to the bottom content padding below the last
                // card.
                item {
                    Spacer(Modifier.height(8.dp))
                }
            }
        }

        // Clearing the selection before navigating makes the profile screen open with no selected
        // profile; the button's content description labels this as a new profile.
        FloatingActionButton(
            onClick = { viewModel.selectProfile(null); onOpenProfile() },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(18.dp),
            containerColor = MaterialTheme.colorScheme.primaryContainer,
        ) {
            Icon(Icons.Rounded.Add, contentDescription = stringResource(R.string.profile_new_title))
        }
    }
}

@Composable
private fun ServerCard(
    profile: Profile,
    state: ConnectionState,
    agentCount: Int,
    load: HostLoad?,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val statusColor = statusColorOf(state)
    // Only a blocked host key changes the card border to the danger tone; a plain Failed state
    // colours just the dot and label.
    val borderColor = if (state is ConnectionState.HostKeyBlocked)
        extendedColors.dangerDim
    else MaterialTheme.colorScheme.outlineVariant

    NocturneCard(onClick = onOpen, borderColor = borderColor) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(statusColor)
            Spacer(Modifier.width(8.dp))
            Text(
                text = profile.name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
            )
            Text(
                text = stringResource(statusLabelOf(state)),
                color = statusColor,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        Mono(profile.target)

        // CPU/RAM/диск — только когда сессия по SSH живая, иначе показать нечего
        if (state is ConnectionState.Connected) {
            HostLoadSection(load)
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null keyType adds no tag, and the tmux tag appears only when useTmux is set, so
            // this row can hold as few as one tag before the buttons.
            profile.keyType?.let { Tag(it) }
            if (profile.useTmux) Tag("tmux")
            // Reads as the agent count over profile.agentLimit; agentCount comes from
            // AgentDashboard for this profile only.
            Tag(
                stringResource(R.string.server_agents_of_limit, agentCount, profile.agentLimit),
                color = MaterialTheme.colorScheme.primary,
                accent = true,
            )
            // The weighted spacer pushes the edit and delete buttons to the row's end whatever
            // tags precede them.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onEdit) {
                Icon(Icons.Rounded.Edit, contentDescription = stringResource(R.string.action_edit))
            }
            IconButton(onClick = onDelete) {
                Icon(
                    Icons.Rounded.Delete,
                    contentDescription = stringResource(R.string.action_delete),
                    tint = extendedColors.muted,
                )
            }
        }
    }
}

/**
 * Три узких полосы — загрузка CPU, RAM и диска — в одну строку, ниже — аптайм хоста.
 * От 90% процент и полоса подсвечиваются danger'ом.
 */
@Composable
fun HostLoadSection(load: HostLoad?) {
    Spacer(Modifier.height(8.dp))
    // Until the first sample arrives, a waiting text replaces the meters and the uptime line, and
    // the early return skips both.
    if (load == null) {
        Text(
            stringResource(R.string.server_load_waiting),
            color = extendedColors.faint,
            style = MaterialTheme.typography.labelSmall,
        )
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        LoadMeter(
            label = stringResource(R.string.server_load_cpu),
            percent = load.cpuPercent,
            detail = load.load1?.let { "%.2f".format(java.util.Locale.US, it) },
            modifier = Modifier.weight(1f),
        )
        LoadMeter(
            label = stringResource(R.string.server_load_ram),
            percent = load.memUsedPercent,
            detail = gigabytes(load.memUsedKb, load.memTotalKb),
            modifier = Modifier.weight(1f),
        )
        LoadMeter(
            label = stringResource(R.string.server_load_disk),
            percent = load.diskUsedPercent,
            detail = gigabytes(load.diskUsedKb, load.diskTotalKb),
            modifier = Modifier.weight(1f),
        )
    }
    // uptimeLabel returns null for a missing or non-positive uptime, and then neither the spacer
    // nor the text is added.
    uptimeLabel(load.uptimeSeconds)?.let { uptime ->
        Spacer(Modifier.height(6.dp))
        Text(uptime, color = extendedColors.faint, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun LoadMeter(
    label: String,
    percent: Int?,
    detail: String?,
    modifier: Modifier = Modifier,
) {
    // A null percent counts as 0 here, so an unknown value is never drawn as critical; a value at
    // or above HostLoad.BUSY_PERCENT switches both the number and the bar to the danger colour.
    val critical = (percent ?: 0) >= HostLoad.BUSY_PERCENT
    // takeIf yields null when critical, which makes the elvis fall through to the danger colour.
    val fillColor = MaterialTheme.colorScheme.primary.takeIf { !critical } ?: extendedColors.danger
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = extendedColors.muted,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
            Text(
                text = percent?.let { stringResource(R.string.server_load_percent, it) }
                    ?: stringResource(R.string.server_load_unknown),
                color = if (critical) {
                    extendedColors.danger
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(3.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // With an unknown percent only the empty track is drawn. Known values are clamped to
            // 2–100% of the width: 0 or 1 gives a 2% sliver so the bar stays visible, and 150
            // fills the track.
            if (percent != null) {
                Box(
                    Modifier
                        .fillMaxWidth((percent / 100f).coerceIn(0.02f, 1f))
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(2.dp))
                        .background(fillColor),
                )
            }
        }
        Spacer(Modifier.height(2.dp))
        // An empty detail still renders a one-line Text, so a meter without detail keeps the same
        // height as its neighbours in the row.
        Text(
            text = detail.orEmpty(),
            color = extendedColors.faint,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}

@Composable
private fun gigabytes(usedKb: Long?, totalKb: Long?): String? {
    if (usedKb == null || totalKb == null) return null
    // The default locale decides the decimal separator, unlike the load average. With 1024 × 1024
    // KB per GB, 3,145,728 KB becomes "3.0" (or "3,0").
    val used = "%.1f".format(java.util.Locale.getDefault(), usedKb / KB_PER_GB)
    val total = "%.1f".format(java.util.Locale.getDefault(), totalKb / KB_PER_GB)
    return stringResource(R.string.server_load_gb, used, total)
}

@Composable
private fun uptimeLabel(seconds: Long?): String? {
    // Zero or negative uptime is treated like a missing value, so no label is shown rather than "0
    // minutes".
    if (seconds == null || seconds <= 0) return null
    // Whole days, then the hours and minutes left over. For 90,061 s: days = 1, hours = 3,661 /
    // 3,600 = 1, minutes = 61 / 60 = 1, giving the days label with 1 and 1.
    val days = seconds / 86_400
    val hours = (seconds % 86_400) / 3_600
    val minutes = (seconds % 3_600) / 60
    // Only the two largest non-zero units are shown. For 3,700 s the days are 0, so the hours
    // label shows 1 hour and 1 minute. Anything under an hour uses the minutes label, so 59 s
    // reads as 0 minutes.
    return when {
        days > 0 -> stringResource(R.string.server_uptime_days, days, hours)
        hours > 0 -> stringResource(R.string.server_uptime_hours, hours, minutes)
        else -> stringResource(R.string.server_uptime_minutes, minutes)
    }
}

private const val KB_PER_GB = 1024.0 * 1024.0

@Composable
fun statusColorOf(state: ConnectionState): Color = when (state) {
    is ConnectionState.Connected -> MaterialTheme.colorScheme.primary
    is ConnectionState.Connecting, is ConnectionState.Reconnecting -> MaterialTheme.colorScheme.secondary
    is ConnectionState.HostKeyBlocked, is ConnectionState.Failed -> extendedColors.danger
    is ConnectionState.Disconnected -> extendedColors.faint
}

/**
 * Returns a string resource id for the caller to resolve. Reconnecting reuses the connecting
 * label, so the text does not tell the two apart; only the shared colour and the state object do.
 */
fun statusLabelOf(state: ConnectionState): Int = when (state) {
    is ConnectionState.Connected -> R.string.server_status_connected
    // Connecting and Disconnected are matched by equality rather than by type, which works only
    // while they are single objects.
    ConnectionState.Connecting -> R.string.server_status_connecting
    is ConnectionState.Reconnecting -> R.string.server_status_connecting
    is ConnectionState.HostKeyBlocked -> R.string.server_status_hostkey_changed
    is ConnectionState.Failed -> R.string.server_status_error
    ConnectionState.Disconnected -> R.string.server_status_disconnected
}

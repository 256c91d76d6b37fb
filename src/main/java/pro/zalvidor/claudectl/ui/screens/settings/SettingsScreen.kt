/*
 * Renders the settings screen as one scrolling column that reads a settings snapshot from the view
 * model and writes each change back through the settings repository inside a coroutine. Every
 * control shows the value from the collected snapshot, so an edit is displayed only after the
 * repository emits an updated snapshot. The known-hosts row hands navigation to the caller, while
 * the notification and battery buttons start system settings activities. A private slider helper
 * turns raw slider positions into whole, in-range values before any write.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.data.prefs.AppLanguage
import pro.zalvidor.claudectl.data.prefs.AppSettings
import pro.zalvidor.claudectl.service.NotificationKind
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.common.SectionLabel
import pro.zalvidor.claudectl.ui.common.SegmentedRow
import pro.zalvidor.claudectl.ui.common.ToggleRow
import pro.zalvidor.claudectl.ui.theme.ThemeMode
import pro.zalvidor.claudectl.ui.theme.extendedColors
import kotlin.math.roundToInt

/**
 * Step for the scrollback slider: SliderRow rounds to multiples of this value, so a raw position
 * of 2480 becomes round(2.48) * 1000 = 2000.
 */
private const val SCROLLBACK_STEP = 1000

/** Settings: appearance, terminal, connection, security, notifications, battery and about. */
@Composable
fun SettingsScreen(viewModel: AppViewModel, activity: AppCompatActivity, onOpenKnownHosts: () -> Unit) {
    // Collection runs only while the lifecycle is at least STARTED. Each recomposition reads the
    // latest snapshot, which drives every control below.
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    // This scope belongs to the composition, so repository writes launched from it are cancelled
    // if the screen leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // The composition's context is used below to start the system notification and battery
    // settings activities.
    val context = LocalContext.current
    val repo = viewModel.settingsRepository

    // Padding comes after verticalScroll, so it insets the scrolled content rather than the
    // viewport.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SectionLabel(stringResource(R.string.settings_appearance))
        Text(stringResource(R.string.settings_theme), style = MaterialTheme.typography.bodyMedium)
        // There is one segment per ThemeMode entry, in enum declaration order. The selection moves
        // only once the repository emits the new mode.
        SegmentedRow(
            options = ThemeMode.entries,
            selected = settings.themeMode,
            label = { ThemeModeLabel(it) },
            onSelect = { mode -> scope.launch { repo.setThemeMode(mode) } },
        )

        Text(stringResource(R.string.settings_language), style = MaterialTheme.typography.bodyMedium)
        SegmentedRow(
            options = AppLanguage.entries,
            selected = settings.language,
            label = { languageLabel(it) },
            onSelect = { lang -> scope.launch { repo.setLanguage(lang) } },
        )

        // The bounds come from AppSettings, and SliderRow clamps into them. With unit steps, a raw
        // position of 14.999999 is saved as 15.
        SliderRow(
            title = stringResource(R.string.settings_terminal_font),
            value = settings.terminalFontSizeSp,
            range = AppSettings.MIN_TERMINAL_FONT..AppSettings.MAX_TERMINAL_FONT,
            valueLabel = { "$it sp" },
            onChange = { size -> scope.launch { repo.setTerminalFontSize(size) } },
        )

        // Because the step is larger than 1, this slider snaps to multiples of SCROLLBACK_STEP
        // rather than to single lines.
        SliderRow(
            title = stringResource(R.string.settings_scrollback),
            subtitle = stringResource(R.string.settings_scrollback_hint),
            value = settings.terminalScrollbackLines,
            range = AppSettings.MIN_SCROLLBACK..AppSettings.MAX_SCROLLBACK,
            stepSize = SCROLLBACK_STEP,
            valueLabel = { "$it" },
            onChange = { lines -> scope.launch { repo.setTerminalScrollback(lines) } },
        )

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        SectionLabel(stringResource(R.string.settings_connection))
        ToggleRow(
            title = stringResource(R.string.settings_tmux_default),
            subtitle = stringResource(R.string.profile_toggle_tmux_hint),
            checked = settings.tmuxByDefault,
            onCheckedChange = { on -> scope.launch { repo.setTmuxByDefault(on) } },
        )
        SliderRow(
            title = stringResource(R.string.settings_keepalive),
            value = settings.keepaliveBackgroundSeconds,
            range = AppSettings.MIN_KEEPALIVE..AppSettings.MAX_KEEPALIVE,
            valueLabel = { "$it s" },
            onChange = { seconds -> scope.launch { repo.setKeepaliveBackground(seconds) } },
        )
        SliderRow(
            title = stringResource(R.string.settings_idle_threshold),
            subtitle = stringResource(R.string.settings_idle_threshold_hint),
            value = settings.idleThresholdSeconds,
            range = AppSettings.MIN_IDLE_THRESHOLD..AppSettings.MAX_IDLE_THRESHOLD,
            valueLabel = { "$it s" },
            onChange = { seconds -> scope.launch { repo.setIdleThreshold(seconds) } },
        )
        ToggleRow(
            title = stringResource(R.string.settings_stop_when_idle),
            subtitle = stringResource(R.string.settings_stop_when_idle_hint),
            checked = settings.stopServiceWhenIdle,
            onCheckedChange = { on -> scope.launch { repo.setStopServiceWhenIdle(on) } },
        )
        ToggleRow(
            title = stringResource(R.string.settings_scrollable_history),
            subtitle = stringResource(R.string.settings_scrollable_history_hint),
            checked = settings.scrollableHistory,
            onCheckedChange = { on -> scope.launch { repo.setScrollableHistory(on) } },
        )
        ToggleRow(
            title = stringResource(R.string.settings_keep_host_awake),
            subtitle = stringResource(R.string.settings_keep_host_awake_hint),
            checked = settings.keepHostAwake,
            onCheckedChange = { on -> scope.launch { repo.setKeepHostAwake(on) } },
        )

        // Usage limits master toggle.
        ToggleRow(
            title = stringResource(R.string.settings_usage),
            subtitle = stringResource(R.string.settings_usage_hint),
            checked = settings.showUsageLimits,
            onCheckedChange = { on -> scope.launch { repo.setShowUsageLimits(on) } },
        )

        // Both messages are resolved here during composition because stringResource is composable
        // and cannot be called inside the coroutine launched on click.
        val usageCleared = stringResource(R.string.settings_usage_cleared)
        val usageNotCleared = stringResource(R.string.settings_usage_clear_failed)
        TextButton(
            onClick = {
                scope.launch {
                    // The returned flag chooses which of the two pre-resolved messages flash
                    // shows.
                    val cleared = viewModel.clearUsageData()
                    viewModel.flash(if (cleared) usageCleared else usageNotCleared)
                }
            },
        ) { Text(stringResource(R.string.settings_usage_clear)) }

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        SectionLabel(stringResource(R.string.settings_security))
        // When the biometric gate reports it is unavailable, the toggle is disabled but still
        // shows the stored value.
        ToggleRow(
            title = stringResource(R.string.settings_biometric_lock),
            subtitle = stringResource(R.string.settings_biometric_lock_hint),
            checked = settings.appLockBiometric,
            onCheckedChange = { on ->
                scope.launch { repo.setAppLockBiometric(on) }
            },
            enabled = viewModel.biometricGate.isAvailable,
        )

        // Opens the known-hosts manager.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onOpenKnownHosts)
                    .defaultMinSize(minHeight = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the remaining width, which pushes the chevron to the trailing edge.
            Text(
                text = stringResource(R.string.settings_known_hosts),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The description is null because the chevron is decorative. The row's text already
            // names the destination.
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = null,
                tint = extendedColors.faint,
            )
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        SectionLabel(stringResource(R.string.settings_notifications))

        // The permission is checked with a plain call during composition rather than observed as
        // state. The warning changes only when something else makes the screen recompose.
        if (!viewModel.notifier.hasPermission()) {
            Text(
                text = stringResource(R.string.settings_notif_permission_missing),
                color = extendedColors.danger,
                style = MaterialTheme.typography.labelMedium,
            )
            TextButton(
                onClick = {
                    // Opens the app's own notification settings page.
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            // This extra tells the system whose notification page to open. Here it
                            // is this app's own package.
                            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        },
                    )
                },
            ) { Text(stringResource(R.string.settings_notif_open_system)) }
        }

        // Rows follow enum declaration order. Kinds whose userToggleable flag is false get no row
        // and cannot be switched from this screen.
        for (kind in NotificationKind.entries) {
            if (!kind.userToggleable) continue
            // Each row's callback captures its own loop kind, so a write always targets the kind
            // that row shows.
            ToggleRow(
                title = stringResource(kind.channelName),
                subtitle = stringResource(kind.channelDescription),
                checked = settings.notificationEnabled(kind),
                onCheckedChange = { on -> scope.launch { repo.setNotificationEnabled(kind, on) } },
            )
        }

        // Only available while AGENT_FINISHED notifications are enabled.
        ToggleRow(
            title = stringResource(R.string.settings_notify_only_asking),
            subtitle = stringResource(R.string.settings_notify_only_asking_hint),
            checked = settings.notifyOnlyWhenAsking,
            onCheckedChange = { on -> scope.launch { repo.setNotifyOnlyWhenAsking(on) } },
            enabled = settings.notificationEnabled(NotificationKind.AGENT_FINISHED),
        )

        // The battery block groups its title, hint and button in a tight column of their own, so
        // the outer spacedBy gap does not separate them.
        Column(
            modifier = Modifier.padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(stringResource(R.string.settings_battery), style = MaterialTheme.typography.bodyMedium)
            Text(
                text = stringResource(R.string.settings_battery_hint),
                color = extendedColors.muted,
                style = MaterialTheme.typography.labelMedium,
            )
            // This opens the system list of battery-optimisation exemptions, where the user picks
            // the app themselves. It does not request an exemption directly.
            TextButton(
                onClick = {
                    context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                },
            ) { Text(stringResource(R.string.action_open)) }
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        SectionLabel(stringResource(R.string.settings_about))
        Text(
            text = stringResource(R.string.settings_about_body),
            color = extendedColors.muted,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(bottom = 32.dp),
        )
    }
}

/**
 * SliderRow is a titled slider with a live value label and an optional hint. It displays the value
 * it is given and passes each user move to onChange as a snapped, clamped Int. valueLabel is
 * composable so callers may build the label from resources.
 */
@Composable
private fun SliderRow(
    title: String,
    value: Int,
    range: IntRange,
    valueLabel: @Composable (Int) -> String,
    onChange: (Int) -> Unit,
    subtitle: String? = null,
    stepSize: Int = 1,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.width(8.dp))
            Text(
                valueLabel(value),
                style = MaterialTheme.typography.labelMedium,
                color = extendedColors.muted,
            )
        }
        // The hint line is drawn only when a subtitle is supplied. A null subtitle leaves no empty
        // gap.
        if (subtitle != null) {
            Text(
                subtitle,
                style = MaterialTheme.typography.labelMedium,
                color = extendedColors.muted,
            )
        }
        // The slider works in floats, so the Int value and range are converted. steps counts the
        // stops strictly between the two ends. For example, 1000..10000 with step 1000 gives
        // 9000/1000 - 1 = 8 inner stops, which is 10 positions in all, and a range of 8..24 with
        // unit steps gives 15 inner stops. If the range is a single point, coerceAtLeast(0) keeps
        // steps from going negative. Values are clamped after snapping because rounding near an
        // end can step outside the range. For example, with step 1000 and a maximum of 9500, a raw
        // 9600 rounds to 10000 and is clamped back to 9500.
        Slider(
            value = value.toFloat(),
            onValueChange = { raw ->
                // Snap the raw slider position to the configured step before persisting.
                val snapped =
                    if (stepSize <= 1) {
                        // With unit steps the raw float is rounded: a stop can sit just below its
                        // whole number (14.999999 for 15).
                        raw.roundToInt()
                    } else {
                        (raw / stepSize).roundToInt() * stepSize
                    }
                onChange(snapped.coerceIn(range.first, range.last))
            },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            steps = (((range.last - range.first) / stepSize) - 1).coerceAtLeast(0),
        )
    }
}

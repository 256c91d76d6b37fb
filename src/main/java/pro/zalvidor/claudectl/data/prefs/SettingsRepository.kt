/*
 * Stores the app's user settings in one Preferences DataStore and republishes them as a StateFlow
 * of AppSettings that always holds a value. Every setter goes through the private edit helper,
 * which writes its key inside a DataStore transaction. The DataStore then emits the new
 * preferences, which toSettings maps back into an AppSettings for the flow's observers. Absent or
 * unparseable stored values fall back to defaults each time the settings are read. Notification
 * kinds are kept as one comma-joined string of enum names, which decodeKinds parses.
 */
package pro.zalvidor.claudectl.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import pro.zalvidor.claudectl.service.NotificationKind
import pro.zalvidor.claudectl.ui.theme.ThemeMode

/**
 * Persists [AppSettings] to a Preferences DataStore and exposes them as a
 * [StateFlow].
 */
class SettingsRepository(
    private val context: Context,
    scope: CoroutineScope,
) {

    /**
     * Settings with an eagerly-started StateFlow so screens have a value
     * synchronously.
     */
    val settings: StateFlow<AppSettings> = context.dataStore.data
        .map { it.toSettings() }
        .stateIn(scope, SharingStarted.Eagerly, AppSettings())

    /**
     * Enums are stored by their name, so renaming a ThemeMode or AppLanguage constant makes the
     * stored value unreadable, and toSettings then falls back to SYSTEM.
     */
    suspend fun setThemeMode(mode: ThemeMode) = edit { it[Keys.THEME] = mode.name }
    suspend fun setDynamicColor(enabled: Boolean) = edit { it[Keys.DYNAMIC_COLOR] = enabled }
    suspend fun setLanguage(language: AppLanguage) = edit { it[Keys.LANGUAGE] = language.name }
    /**
     * Out-of-range input is stored as the nearest bound rather than rejected, so a value written
     * here always lies within the AppSettings limits; the same holds for scrollback, background
     * keepalive and idle threshold below.
     */
    suspend fun setTerminalFontSize(sp: Int) =
        edit { it[Keys.TERMINAL_FONT] = sp.coerceIn(AppSettings.MIN_TERMINAL_FONT, AppSettings.MAX_TERMINAL_FONT) }
    suspend fun setTerminalScrollback(lines: Int) =
        edit { it[Keys.TERMINAL_SCROLLBACK] = lines.coerceIn(AppSettings.MIN_SCROLLBACK, AppSettings.MAX_SCROLLBACK) }
    suspend fun setTmuxByDefault(enabled: Boolean) = edit { it[Keys.TMUX_DEFAULT] = enabled }
    suspend fun setAppLockBiometric(enabled: Boolean) = edit { it[Keys.APP_LOCK] = enabled }
    suspend fun setKeepaliveBackground(seconds: Int) =
        edit { it[Keys.KEEPALIVE_BG] = seconds.coerceIn(AppSettings.MIN_KEEPALIVE, AppSettings.MAX_KEEPALIVE) }
    suspend fun setIdleThreshold(seconds: Int) =
        edit { it[Keys.IDLE_THRESHOLD] = seconds.coerceIn(AppSettings.MIN_IDLE_THRESHOLD, AppSettings.MAX_IDLE_THRESHOLD) }
    suspend fun setStopServiceWhenIdle(enabled: Boolean) =
        edit { it[Keys.STOP_WHEN_IDLE] = enabled }

    /** Toggle one notification kind on/off within the persisted set. */
    suspend fun setNotificationEnabled(kind: NotificationKind, enabled: Boolean) = edit {
        // With nothing stored yet, the toggle starts from the default set, so changing one kind
        // leaves the others at their defaults instead of turning them off.
        val current = it[Keys.NOTIFICATIONS]
            ?.let(::decodeKinds)
            ?: NotificationKind.defaultsEnabled()
        // Set arithmetic makes repeats harmless: enabling a kind already present, or disabling one
        // that is absent, writes the same set back.
        val updated = if (enabled) current + kind else current - kind
        // Names that decodeKinds dropped are not rewritten. When every kind is disabled the key is
        // still written; no token in it names a kind, so it decodes to an empty set and reads as
        // all-off rather than the defaults.
        it[Keys.NOTIFICATIONS] = updated.joinToString(",") { k -> k.name }
    }

    suspend fun setNotifyOnlyWhenAsking(enabled: Boolean) =
        edit { it[Keys.NOTIFY_ONLY_ASKING] = enabled }
    /** Record that the notification permission prompt has been shown. */
    suspend fun markNotificationPermissionAsked() = edit { it[Keys.NOTIF_ASKED] = true }
    suspend fun setShowUsageLimits(enabled: Boolean) = edit { it[Keys.SHOW_USAGE] = enabled }
    suspend fun setScrollableHistory(enabled: Boolean) =
        edit { it[Keys.SCROLLABLE_HISTORY] = enabled }
    suspend fun setKeepHostAwake(enabled: Boolean) =
        edit { it[Keys.KEEP_HOST_AWAKE] = enabled }
    suspend fun setAutonomousBriefs(enabled: Boolean) =
        edit { it[Keys.AUTONOMOUS_BRIEFS] = enabled }

    /** Observe the settings as a Flow. */
    val settingsFlow: Flow<AppSettings> get() = settings

    /**
     * DataStore runs edits one at a time, each as a read-modify-write transaction, so the read and
     * write in setNotificationEnabled cannot interleave with another setter. The call suspends
     * until the change is persisted, and write failures propagate to the caller.
     */
    private suspend fun edit(block: (MutablePreferences) -> Unit) {
        context.dataStore.edit(block)
    }

    /**
     * runCatching keeps an unknown stored enum name from throwing inside the flow's map, which
     * would otherwise end the settings flow. Integer values are used as stored, without clamping
     * on read.
     */
    private fun Preferences.toSettings(): AppSettings = AppSettings(
        themeMode = this[Keys.THEME]
            ?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() }
            ?: ThemeMode.SYSTEM,
        dynamicColor = this[Keys.DYNAMIC_COLOR] ?: false,
        language = this[Keys.LANGUAGE]
            ?.let { runCatching { AppLanguage.valueOf(it) }.getOrNull() }
            ?: AppLanguage.SYSTEM,
        terminalFontSizeSp = this[Keys.TERMINAL_FONT] ?: AppSettings.DEFAULT_TERMINAL_FONT,
        terminalScrollbackLines = this[Keys.TERMINAL_SCROLLBACK] ?: AppSettings.DEFAULT_SCROLLBACK,
        tmuxByDefault = this[Keys.TMUX_DEFAULT] ?: true,
        appLockBiometric = this[Keys.APP_LOCK] ?: false,
        keepaliveBackgroundSeconds = this[Keys.KEEPALIVE_BG] ?: AppSettings.DEFAULT_KEEPALIVE_BG,
        keepaliveForegroundSeconds = this[Keys.KEEPALIVE_FG] ?: AppSettings.DEFAULT_KEEPALIVE_FG,
        idleThresholdSeconds = this[Keys.IDLE_THRESHOLD] ?: AppSettings.DEFAULT_IDLE_THRESHOLD,
        stopServiceWhenIdle = this[Keys.STOP_WHEN_IDLE] ?: true,
        enabledNotifications = this[Keys.NOTIFICATIONS]?.let(::decodeKinds)
            ?: NotificationKind.defaultsEnabled(),
        notifyOnlyWhenAsking = this[Keys.NOTIFY_ONLY_ASKING] ?: true,
        notificationPermissionAsked = this[Keys.NOTIF_ASKED] ?: false,
        showUsageLimits = this[Keys.SHOW_USAGE] ?: true,
        scrollableHistory = this[Keys.SCROLLABLE_HISTORY] ?: true,
        keepHostAwake = this[Keys.KEEP_HOST_AWAKE] ?: true,
        autonomousBriefs = this[Keys.AUTONOMOUS_BRIEFS] ?: false,
    )

    /**
     * The strings are the on-disk identifiers; changing one orphans the value already saved under
     * the old name, and the setting reverts to its default.
     */
    private object Keys {
        val THEME = stringPreferencesKey("theme")
        val DYNAMIC_COLOR = booleanPreferencesKey("dynamic_color")
        val LANGUAGE = stringPreferencesKey("language")
        val TERMINAL_FONT = intPreferencesKey("terminal_font")
        val TERMINAL_SCROLLBACK = intPreferencesKey("terminal_scrollback")
        val TMUX_DEFAULT = booleanPreferencesKey("tmux_default")
        val APP_LOCK = booleanPreferencesKey("app_lock")
        val KEEPALIVE_BG = intPreferencesKey("keepalive_bg")
        val KEEPALIVE_FG = intPreferencesKey("keepalive_fg")
        val IDLE_THRESHOLD = intPreferencesKey("idle_threshold")
        val STOP_WHEN_IDLE = booleanPreferencesKey("stop_when_idle")
        val NOTIFICATIONS = stringPreferencesKey("notifications")
        val NOTIFY_ONLY_ASKING = booleanPreferencesKey("notify_only_asking")
        val NOTIF_ASKED = booleanPreferencesKey("notif_asked")
        val SHOW_USAGE = booleanPreferencesKey("show_usage_limits")
        val SCROLLABLE_HISTORY = booleanPreferencesKey("scrollable_history")
        val KEEP_HOST_AWAKE = booleanPreferencesKey("keep_host_awake")
        val AUTONOMOUS_BRIEFS = booleanPreferencesKey("autonomous_briefs")
    }
}

/**
 * The delegate gives one DataStore per process for this file name; keeping it top-level lets every
 * repository share it, since DataStore does not allow two active instances on one file.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "claudectl_settings")

/**
 * Tokens are trimmed, names that match no NotificationKind are silently skipped, and repeats
 * collapse in the set. For example, a string with one name listed twice, with spaces around the
 * commas, yields a single kind.
 */
internal fun decodeKinds(raw: String): Set<NotificationKind> = raw
    .split(',')
    .mapNotNull { token -> runCatching { NotificationKind.valueOf(token.trim()) }.getOrNull() }
    .toSet()

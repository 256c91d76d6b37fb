package pro.zalvidor.claudectl.data.prefs

import pro.zalvidor.claudectl.service.NotificationKind
import pro.zalvidor.claudectl.ui.theme.ThemeMode

/**
 * Global user preferences.
 */
data class AppSettings(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val dynamicColor: Boolean = false,
    val language: AppLanguage = AppLanguage.SYSTEM,
    val terminalFontSizeSp: Int = DEFAULT_TERMINAL_FONT,
    val terminalScrollbackLines: Int = DEFAULT_SCROLLBACK,
    // When true, terminal sessions are wrapped in tmux by default.
    val tmuxByDefault: Boolean = true,
    // Biometric / device-credential app lock; off by default.
    val appLockBiometric: Boolean = false,
    // Keep-alive client ping intervals, in seconds.
    val keepaliveBackgroundSeconds: Int = DEFAULT_KEEPALIVE_BG,
    val keepaliveForegroundSeconds: Int = DEFAULT_KEEPALIVE_FG,
    // Continuous-idle threshold (s) before an activity notification.
    val idleThresholdSeconds: Int = DEFAULT_IDLE_THRESHOLD,
    // Stop the keep-alive service when the app is backgrounded with idle streams.
    val stopServiceWhenIdle: Boolean = true,
    // Enabled notification kinds.
    val enabledNotifications: Set<NotificationKind> = NotificationKind.defaultsEnabled(),
    // Notify only when Claude is waiting for the user, not on raw output silence. On by default.
    val notifyOnlyWhenAsking: Boolean = true,
    // Whether we've already prompted for POST_NOTIFICATIONS.
    val notificationPermissionAsked: Boolean = false,
    // Whether to query and show Claude usage limits. On by default.
    val showUsageLimits: Boolean = true,
    // Whether the terminal scrolls through session history. On by default; off pins the view to
    // the live tail.
    val scrollableHistory: Boolean = true,
    // Keep the host machine awake while sessions run. On by default.
    val keepHostAwake: Boolean = true,
    // Autonomous-dev session briefs. Off by default.
    val autonomousBriefs: Boolean = false,
) {
    /** Whether notifications of the given kind are enabled. */
    fun notificationEnabled(kind: NotificationKind): Boolean = kind in enabledNotifications

    /**
     * Each DEFAULT lies inside its MIN..MAX pair, so a fresh AppSettings starts in range. For
     * example, font 12 sits within 9..20 sp and scrollback 5000 within 1000..20000 lines.
     */
    companion object {
        const val MIN_TERMINAL_FONT = 9
        const val MAX_TERMINAL_FONT = 20
        const val DEFAULT_TERMINAL_FONT = 12
        const val MIN_SCROLLBACK = 1000
        const val MAX_SCROLLBACK = 20000
        const val DEFAULT_SCROLLBACK = 5000
        /**
         * The background and foreground keep-alive intervals share this 15..120 s range. The
         * foreground default sits at the 15 s floor, and the background default is 45 s.
         */
        const val MIN_KEEPALIVE = 15
        const val MAX_KEEPALIVE = 120
        const val DEFAULT_KEEPALIVE_BG = 45
        const val DEFAULT_KEEPALIVE_FG = 15
        /**
         * Idle threshold in seconds, 2..30, used for activity notifications.
         */
        const val MIN_IDLE_THRESHOLD = 2
        const val MAX_IDLE_THRESHOLD = 30
        const val DEFAULT_IDLE_THRESHOLD = 4
    }
}

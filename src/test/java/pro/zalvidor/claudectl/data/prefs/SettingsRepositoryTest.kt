package pro.zalvidor.claudectl.data.prefs

import android.app.Application
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.zalvidor.claudectl.service.NotificationKind
import pro.zalvidor.claudectl.ui.theme.ThemeMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val scope = CoroutineScope(Dispatchers.IO)

    /** The store outlives the test in this process: the later tests start from the defaults again. */
    @After
    fun tearDown() {
        runBlocking { context.dataStore.edit { it.clear() } }
        scope.cancel()
    }

    @Test
    fun everySettingIsSavedAndReadBackWithNumbersClamped() = runBlocking {
        val repo = SettingsRepository(context, scope)
        repo.setThemeMode(ThemeMode.DARK)
        repo.setDynamicColor(true)
        repo.setLanguage(AppLanguage.ENGLISH)
        repo.setTerminalFontSize(30)
        repo.setTerminalScrollback(500)
        repo.setTmuxByDefault(false)
        repo.setAppLockBiometric(true)
        repo.setKeepaliveBackground(200)
        repo.setIdleThreshold(1)
        repo.setStopServiceWhenIdle(false)
        repo.setNotificationEnabled(NotificationKind.DOWNLOAD, true)
        repo.setNotificationEnabled(NotificationKind.ERROR, false)
        repo.setNotifyOnlyWhenAsking(false)
        repo.markNotificationPermissionAsked()
        repo.setShowUsageLimits(false)
        repo.setScrollableHistory(false)
        repo.setKeepHostAwake(false)
        repo.setAutonomousBriefs(true)

        val expected = AppSettings(
            themeMode = ThemeMode.DARK,
            dynamicColor = true,
            language = AppLanguage.ENGLISH,
            terminalFontSizeSp = AppSettings.MAX_TERMINAL_FONT,
            terminalScrollbackLines = AppSettings.MIN_SCROLLBACK,
            tmuxByDefault = false,
            appLockBiometric = true,
            keepaliveBackgroundSeconds = AppSettings.MAX_KEEPALIVE,
            idleThresholdSeconds = AppSettings.MIN_IDLE_THRESHOLD,
            stopServiceWhenIdle = false,
            enabledNotifications = NotificationKind.defaultsEnabled() + NotificationKind.DOWNLOAD - NotificationKind.ERROR,
            notifyOnlyWhenAsking = false,
            notificationPermissionAsked = true,
            showUsageLimits = false,
            scrollableHistory = false,
            keepHostAwake = false,
            autonomousBriefs = true,
        )
        // A second repository reads what the first one stored.
        val reread = SettingsRepository(context, scope)
        assertEquals(expected, withTimeout(5_000) { reread.settingsFlow.first { it == expected } })
    }
}

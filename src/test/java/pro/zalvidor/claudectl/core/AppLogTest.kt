package pro.zalvidor.claudectl.core

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppLogTest {

    @Test
    fun linesCarryTheirAreaAndKeyMaterialIsRedactedWhole() {
        AppLog.w(AppLog.SSH) { "auth with -----BEGIN OPENSSH PRIVATE KEY-----\nb3BlbnNzaC1rZXk=" }
        AppLog.d(AppLog.SCREEN) { "streaming 1024x768" }
        assertEquals(
            listOf("[ssh] ${AppLog.REDACTED}", "[screen] streaming 1024x768"),
            ShadowLog.getLogsForTag(AppLog.TAG).map { it.msg },
        )
    }
}

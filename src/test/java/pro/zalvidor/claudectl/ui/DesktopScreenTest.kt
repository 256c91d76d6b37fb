package pro.zalvidor.claudectl.ui

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.zalvidor.claudectl.ClaudeCtlApp
import pro.zalvidor.claudectl.MainActivity
import pro.zalvidor.claudectl.screen.ScreenPhase
import pro.zalvidor.claudectl.screen.ScreenSource
import pro.zalvidor.claudectl.ssh.AppHostKeyRepository
import pro.zalvidor.claudectl.stubs.keystore.AndroidKeyStoreStub
import pro.zalvidor.claudectl.testing.LoopbackHost
import pro.zalvidor.claudectl.ui.screens.desktop.DesktopScreen

/** The desktop screen against the loopback host's Xvfb display, through the app's own view model. */
@RunWith(RobolectricTestRunner::class)
class DesktopScreenTest {
    companion object {
        @get:ClassRule @JvmStatic val host = LoopbackHost()
    }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /** Runs compose, the main looper and its clock until [done], for at most 60 s of real time. */
    private fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) {
            app.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    @Test
    fun probesStartsAdHocX11vncAndShowsTheDisplaysPicture() {
        AndroidKeyStoreStub.install()
        val container = (app.activity.application as ClaudeCtlApp).container
        val profile = host.profile()
        runBlocking {
            container.profileRepository.save(profile)
            container.profileRepository.saveCredentials(profile.id, host.password.toCharArray(), null, null, null, null, authBound = false)
            container.knownHostRepository.accept(AppHostKeyRepository.hostPortOf(host.host, host.port), host.hostKey[0], host.hostKey[1])
        }
        val viewModel = ViewModelProvider(app.activity, AppViewModel.factory(container))[AppViewModel::class.java]
        viewModel.selectProfile(profile.id)
        viewModel.connect(app.activity, profile)
        awaitUntil { container.connectionManager.connectionFor(profile.id) != null }

        // Entering the screen probes the host and starts its first source: x11vnc on the Xvfb display.
        app.activity.setContent { DesktopScreen(viewModel) }
        awaitUntil { viewModel.screen.value.phase == ScreenPhase.STREAMING && viewModel.screenBitmap != null }
        val state = viewModel.screen.value
        assertEquals(ScreenPhase.STREAMING to ScreenSource.AdHocX11(host.display.removePrefix(":").toInt()), state.phase to state.source)
        app.onNodeWithText("1024×768", substring = true).assertExists()

        val bitmap = viewModel.screenBitmap!!
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        assertEquals(setOf(0xFF3366CC.toInt()), pixels.toSet())

        // A one-finger drag over the picture moves the remote pointer the same way (towards the
        // middle, as the X server keeps the pointer where the last run left it).
        val before = viewModel.screen.value.pointerX
        val dx = if (before > 512f) -200f else 200f
        app.onRoot().performTouchInput { swipe(center, center + Offset(dx, 0f), 300) }
        awaitUntil { (viewModel.screen.value.pointerX - before) * dx > 0 }
        assertTrue((viewModel.screen.value.pointerX - before) * dx > 0)
    }
}

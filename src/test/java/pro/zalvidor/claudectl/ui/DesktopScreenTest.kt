package pro.zalvidor.claudectl.ui

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.zalvidor.claudectl.ClaudeCtlApp
import pro.zalvidor.claudectl.MainActivity
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.screen.DisplayInfo
import pro.zalvidor.claudectl.screen.ScreenPhase
import pro.zalvidor.claudectl.screen.ScreenSource
import pro.zalvidor.claudectl.testing.LoopbackHost

/**
 * The desktop of the loopback host's Xvfb display, opened from the server screen; what reaches the
 * display is checked on the display's side (xdotool for the pointer, `xev -root` for keys).
 */
@RunWith(RobolectricTestRunner::class)
class DesktopScreenTest {
    companion object {
        @get:ClassRule @JvmStatic val host = LoopbackHost()
    }

    private val profile = host.profile()

    /** What a person did before: the loopback profile saved with its password, its host key trusted. */
    @get:Rule(order = 0) val saved = object : ExternalResource() {
        override fun before() = runBlocking {
            host.save(ApplicationProvider.getApplicationContext<ClaudeCtlApp>().container, profile)
        }
    }

    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = ViewModelProvider(app.activity, AppViewModel.factory((app.activity.application as ClaudeCtlApp).container))[AppViewModel::class.java]

    private fun text(id: Int) = app.activity.getString(id)

    /** Runs compose, the main looper and its clock until [done], for at most [millis] of real time. */
    private fun awaitUntil(millis: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            app.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    private fun click(text: String) {
        awaitUntil { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodesWithText(text).onFirst().performClick()
    }

    /** Runs an X client on the loopback display, as root. */
    private fun xClient(vararg command: String): Process =
        ProcessBuilder(*command).apply { environment()["DISPLAY"] = host.display }.redirectErrorStream(true).start()

    /** Where the display has its pointer, as `x:… y:…`. */
    private fun remotePointer() = xClient("xdotool", "getmouselocation").inputStream.bufferedReader().readText().substringBefore(" screen")

    /** Records the display's key presses into a file until [block] ends. */
    private fun recordingKeys(block: (File) -> Unit) {
        val log = File.createTempFile("desktop-keys", ".txt")
        val xev = ProcessBuilder("xev", "-display", host.display, "-root", "-event", "keyboard").redirectOutput(log).start()
        try { block(log) } finally { xev.destroy(); xev.waitFor(); log.delete() }
    }

    /** The servers list → the loopback card → Connect → the server screen's desktop entry. */
    private fun openDesktop() {
        click(profile.name)
        click(text(R.string.action_connect))
        click(text(R.string.screen_title))
    }

    private fun awaitStreaming() = awaitUntil { viewModel.screen.value.phase == ScreenPhase.STREAMING && viewModel.screenBitmap != null }

    private fun drag() = app.onRoot().performTouchInput { swipe(center, center + Offset(200f, 100f), 300) }

    private fun typeOnTheKeyboard(keys: String) {
        app.onNodeWithContentDescription(text(R.string.screen_keyboard)).performClick()
        app.onNode(hasSetTextAction()).performTextInput(keys)
    }

    @Test
    fun startsAdHocX11vncShowsTheDisplaysPictureAndSendsPointerAndKeys() = recordingKeys { keys ->
        openDesktop()
        awaitStreaming()
        val state = viewModel.screen.value
        assertEquals(ScreenSource.AdHocX11(host.display.removePrefix(":").toInt()), state.source)
        app.onNodeWithText("1024×768", substring = true).assertExists()
        // The picture is the colour stubs/host/start painted the display with.
        val bitmap = viewModel.screenBitmap!!
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        assertEquals(setOf(0xFF3366CC.toInt()), pixels.toSet())

        // A one-finger drag moves the display's pointer from the corner to where the app shows it.
        xClient("xdotool", "mousemove", "0", "0").waitFor()
        drag()
        val shown = { viewModel.screen.value.let { "x:${it.pointerX.toInt()} y:${it.pointerY.toInt()}" } }
        awaitUntil { remotePointer() == shown() }
        assertNotEquals("x:0 y:0", remotePointer())
        assertEquals(shown(), remotePointer())

        typeOnTheKeyboard("q")
        awaitUntil { "keysym 0x71, q" in keys.readText() }
        assertTrue("keysym 0x71, q" in keys.readText())
    }

    @Test
    fun aDesktopLeftWhileItIsProbedStartsNoStream() {
        click(profile.name)
        click(text(R.string.action_connect))
        awaitUntil { app.onAllNodesWithText(text(R.string.screen_title)).fetchSemanticsNodes().isNotEmpty() }
        // What the desktop tab does when it is opened and left before its probe has answered.
        app.runOnUiThread { viewModel.openScreen(); viewModel.closeScreen() }
        // Long enough for the probe to end and a stream to start.
        awaitUntil(5_000) { viewModel.screen.value.phase != ScreenPhase.IDLE }
        assertEquals(ScreenPhase.IDLE, viewModel.screen.value.phase)
    }

    @Test
    fun aWrongPasswordForARunningVncServerShowsItsError() {
        val port = (5990..5999).first { runCatching { ServerSocket(it, 1, InetAddress.getByName("127.0.0.1")).close() }.isSuccess }
        val vnc = xClient("x11vnc", "-display", host.display, "-rfbport", "$port", "-passwd", "right-pw", "-forever", "-localhost", "-q")
        try {
            awaitUntil { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
            // An earlier test's one-shot server ends once its viewer has gone; until then the app
            // would find it first.
            awaitUntil { runCatching { Socket("127.0.0.1", DisplayInfo.AD_HOC_FIRST_PORT).close() }.isFailure }
            openDesktop()
            awaitUntil { viewModel.screen.value.phase == ScreenPhase.NEEDS_PASSWORD }
            assertEquals(ScreenSource.Running(port, "127.0.0.1"), viewModel.screen.value.source)
            app.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("wrong-pw")
            app.onNode(hasText(text(R.string.screen_connect)) and hasAnyAncestor(isDialog())).performClick()
            awaitUntil { app.onAllNodesWithText(text(R.string.screen_err_wrong_password)).fetchSemanticsNodes().isNotEmpty() }
            app.onNodeWithText(text(R.string.screen_err_wrong_password)).assertExists()
        } finally {
            vnc.destroy()
            vnc.waitFor()
        }
    }

    @Test
    fun viewOnlySendsNeitherPointerNorKeys() = recordingKeys { keys ->
        openDesktop()
        awaitStreaming()
        app.onNodeWithContentDescription(text(R.string.screen_lock)).performClick()
        xClient("xdotool", "mousemove", "0", "0").waitFor()
        drag()
        typeOnTheKeyboard("q")
        // Given the time a key and a move take when they are sent, nothing arrives.
        awaitUntil(3_000) { false }
        assertEquals("x:0 y:0", remotePointer())
        assertFalse("KeyPress" in keys.readText())
    }
}

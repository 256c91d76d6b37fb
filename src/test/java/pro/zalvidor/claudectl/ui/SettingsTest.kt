/*
 * Tests that settings changes reach the parts of the app that read them: the theme, the terminal's
 * font size, the idle threshold, and the tmux default on a new server's form. The rule chain
 * applies `saved` outside the activity rule, so `saved` is set up before `MainActivity` launches.
 * Each test drives the Settings screen through Compose semantics, then checks either what is drawn
 * or `saved.container.settingsRepository`.
 */
package pro.zalvidor.claudectl.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pro.zalvidor.claudectl.MainActivity
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.terminal.TerminalTranscript
import pro.zalvidor.claudectl.testing.LoopbackHost
import pro.zalvidor.claudectl.testing.awaitWithMainLooper

/** Settings reach the places that read them: the theme, the terminal and a new server's form. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    companion object {
        /**
         * Shared by the whole class and handed to each test's `LoopbackProfile`.
         */
        @get:ClassRule @JvmStatic val host = LoopbackHost()
    }

    private val saved = LoopbackProfile(host)
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(saved).around(app)

    /**
     * Resolves labels through the running activity, so lookups match the strings the UI shows.
     */
    private fun text(id: Int) = app.activity.getString(id)

    /** Whether the window's background, at the right edge halfway down, is dark. */
    private fun backgroundIsDark(): Boolean {
        val view = app.activity.window.decorView
        // `createBitmap` throws if the decor view has not been laid out yet and has zero width or
        // height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // A sampled pixel with luminance under 0.3 counts as dark, so any colour brighter than
        // that reads as light.
        return Color.luminance(bitmap.getPixel(view.width - 2, view.height / 2)) < 0.3f
    }

    /** The switch on the row titled [title]. */
    private fun switchBeside(title: String): SemanticsNodeInteraction {
        // Scrolls first, so the row is on screen and its `boundsInRoot` match where the switch is
        // drawn.
        val y = app.onNodeWithText(title).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        // Picks the toggleable whose vertical centre is closest to the title's. `minBy` throws if
        // the screen has no toggleable at all.
        val switch = app.onAllNodes(isToggleable()).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - y) }
        // Matches by semantics id, so later assertions find this exact switch again.
        return app.onNode(SemanticsMatcher("switch of $title") { it.id == switch.id })
    }

    @Test
    fun themeAndTerminalFontSizeAreApplied() {
        val agent = saved.startAgent()
        app.onNodeWithText(text(R.string.nav_settings)).performClick()
        app.onNodeWithText(text(R.string.settings_theme_dark)).performClick()
        // The theme applies asynchronously, so the test polls the drawn pixels instead of checking
        // once.
        app.waitUntil(timeoutMillis = 5_000) { backgroundIsDark() }
        app.onNodeWithText(text(R.string.settings_theme_light)).performClick()
        app.waitUntil(timeoutMillis = 5_000) { !backgroundIsDark() }

        // Treats the first node with a progress action as the terminal font-size slider, so
        // reordering the sliders breaks this test.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(17f) }
        app.onNodeWithText(text(R.string.nav_agents)).performClick()
        // A line of the agent's own screen, as the terminal shows it.
        val line = SemanticsMatcher("a terminal line") { node ->
            val rows = saved.container.agentManager.screenOf(agent.id)?.value?.rows.orEmpty()
            // Joins every text span of the node and trims trailing spaces before comparing it with
            // the transcript lines.
            val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString("").orEmpty().trimEnd()
            // Strings of four characters or fewer are skipped, because they could match some line
            // by chance.
            text.length > 4 && text in TerminalTranscript.plainText(rows).lines()
        }
        var row: SemanticsNode? = null
        // The longer timeout gives the agent time to produce output that the terminal then
        // renders.
        app.waitUntil(timeoutMillis = 20_000) { row = app.onAllNodes(line).fetchSemanticsNodes().firstOrNull(); row != null }
        val layout = mutableListOf<TextLayoutResult>()
        // The action fills `layout`. `single()` then requires exactly one text layout for the row.
        row!!.config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        assertEquals(17.sp, layout.single().layoutInput.style.fontSize)
    }

    @Test
    fun tmuxByDefaultSeedsANewServer() {
        app.onNodeWithText(text(R.string.nav_settings)).performClick()
        switchBeside(text(R.string.settings_tmux_default)).performClick()
        // The click is expected to switch the default from on to off, so the test waits for the
        // stored value to become false.
        app.waitUntil(timeoutMillis = 5_000) { !saved.container.settingsRepository.settings.value.tmuxByDefault }

        app.onNodeWithText(text(R.string.nav_servers)).performClick()
        app.onNodeWithContentDescription(text(R.string.profile_new_title)).performClick()
        // The new server form must start with tmux off, because it is seeded from the setting
        // changed above.
        switchBeside(text(R.string.profile_toggle_tmux)).assertIsOff()
    }

    @Test
    fun aSliderStoresTheWholeNumberItStopsAt() {
        val repo = saved.container.settingsRepository
        val before = repo.settings.value.idleThresholdSeconds
        app.onNodeWithText(text(R.string.nav_settings)).performClick()
        app.onNodeWithText(text(R.string.settings_idle_threshold)).performScrollTo()
        // The idle threshold's 2..30 s: the slider's stop for 15 is 14.999999 as a float.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[3]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(15f) }
        try {
            app.awaitWithMainLooper(5_000) { repo.settings.value.idleThresholdSeconds != before }
            // Expects 15, not 14, so the stored value is rounded rather than truncated.
            assertEquals(15, repo.settings.value.idleThresholdSeconds)
        } finally {
            // Restores the original threshold even when the assertion fails.
            runBlocking { repo.setIdleThreshold(before) }
        }
    }
}

package pro.zalvidor.claudectl.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.zalvidor.claudectl.MainActivity

/** The first screen speaks the device's language: English by default, Russian under `ru`. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /** Onboarding opens once the profiles' first read from the database finds none. */
    private fun awaitText(text: String) =
        app.waitUntil(20_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun firstScreenInEnglish() {
        awaitText("Claude Code on your own servers")
    }

    @Test
    @Config(qualifiers = "ru")
    fun firstScreenInRussian() {
        awaitText("Claude Code на ваших серверах")
    }
}

package pro.zalvidor.claudectl.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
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

    @Test
    fun firstScreenInEnglish() {
        app.onNodeWithText("Claude Code on your own servers").assertExists()
    }

    @Test
    @Config(qualifiers = "ru")
    fun firstScreenInRussian() {
        app.onNodeWithText("Claude Code на ваших серверах").assertExists()
    }
}

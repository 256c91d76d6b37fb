/*
 * Runs the app under Robolectric as on a fresh install. It waits for onboarding, continues to the
 * new-profile form, then taps each bottom-bar entry in turn and checks one marker string for every
 * section. Each check relies on the previous tap having landed, so the order of the steps matters.
 * All labels are resolved through `text`, so the test follows the string resources rather than
 * fixed wording.
 */
package pro.zalvidor.claudectl.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.zalvidor.claudectl.MainActivity
import pro.zalvidor.claudectl.R

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Reads strings from the running activity, so the asserted labels are whatever the app's
     * current locale and resources give.
     */
    private fun text(id: Int) = app.activity.getString(id)

    @Test
    fun freshInstallShowsOnboardingThenTheProfileFormAndTheBottomBarReachesEverySection() {
        // Onboarding opens once the profiles' first read from the database finds none.
        app.waitUntil(20_000) { app.onAllNodesWithText(text(R.string.onboarding_title)).fetchSemanticsNodes().isNotEmpty() }
        // Continue leads straight to the new-profile form; both its title and the host field must
        // be present.
        app.onNodeWithText(text(R.string.action_continue)).performClick()
        app.onNodeWithText(text(R.string.profile_new_title)).assertExists()
        app.onNodeWithText(text(R.string.profile_host)).assertExists()

        // Each section shows its own title or content; the agents screen hides the bar and leads back.
        app.onNodeWithText(text(R.string.nav_agents)).performClick()
        app.onNodeWithText(text(R.string.agents_empty)).assertExists()
        // The "all agents" label can match more than one node, so the first one is tapped; that
        // tap is what brings the bottom bar back.
        app.onAllNodesWithText(text(R.string.terminal_all_agents))[0].performClick()
        app.onNodeWithText(text(R.string.nav_files)).performClick()
        // Two nodes are expected: the bar entry and the files screen's own title, which shows the
        // section really opened.
        app.onAllNodesWithText(text(R.string.nav_files)).assertCountEquals(2)
        app.onNodeWithText(text(R.string.nav_control)).performClick()
        app.onNodeWithText(text(R.string.aa_title)).assertExists()
        app.onNodeWithText(text(R.string.nav_settings)).performClick()
        app.onNodeWithText(text(R.string.settings_theme)).assertExists()
        app.onNodeWithText(text(R.string.nav_servers)).performClick()
        app.onNodeWithText(text(R.string.servers_empty)).assertExists()
    }
}

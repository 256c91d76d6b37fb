/*
 * Covers the auto-approve section against one loopback host, which the class rule shares across
 * all tests. Before each activity launch, `LoopbackProfile` saves a server profile. Each test
 * reaches the section through `openAutoApprove` and taps entries with `tap`. It then checks the
 * outcome both on screen and directly in the container's agent manager or repositories. The
 * shell-free checks read stored state, so they verify what was persisted, not just what is shown.
 */
package pro.zalvidor.claudectl.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import pro.zalvidor.claudectl.MainActivity
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.domain.RuleKind
import pro.zalvidor.claudectl.testing.LoopbackHost
import pro.zalvidor.claudectl.testing.awaitWithMainLooper

/** The auto-approve section of a saved loopback server: levels, the journal and the rule lists. */
@RunWith(RobolectricTestRunner::class)
class AutoApproveTest {
    companion object {
        /**
         * One loopback host serves every test in the class, so tests must not depend on each
         * other's agents or rules.
         */
        @get:ClassRule @JvmStatic val host = LoopbackHost()
    }

    private val saved = LoopbackProfile(host)
    private val app = createAndroidComposeRule<MainActivity>()
    /**
     * `saved` is the outer rule so the profile is in the database before the activity starts; with
     * the order reversed, the servers list could first load empty.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(saved).around(app)

    private fun text(id: Int, vararg args: Any) = app.activity.getString(id, *args)

    /**
     * Polls the semantics tree for up to 20 seconds, because screens fill in from asynchronous
     * database and host reads.
     */
    private fun waitFor(text: String) =
        app.waitUntil(timeoutMillis = 20_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Picks the saved server and opens the auto-approve section. */
    private fun openAutoApprove() {
        waitFor(saved.profile.name)
        app.onNodeWithText(saved.profile.name).performClick()
        app.onNodeWithText(text(R.string.nav_control)).performClick()
    }

    /** Scrolls the section's list to [label] and taps it. */
    private fun tap(label: String) {
        // The section is a scrollable list whose lower entries may not be composed yet, so the
        // node is scrolled into view before it is looked up and clicked.
        app.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        app.onNodeWithText(label).performClick()
    }

    @Test
    fun changingAnAgentsLevelIsJournaledAndOffersARestart() {
        // The running agent's name and id are needed below: the restart dialog names it, and its
        // level is read back by id.
        val agent = saved.startAgent()
        openAutoApprove()
        tap(text(R.string.aa_level1_title))

        waitFor(text(R.string.aa_restart_title, agent.name))
        // The level is stored on the agent as soon as it is picked, before the restart question is
        // answered.
        assertEquals(AutoApproveLevel.EDITS, saved.container.agentManager.agentById(agent.id)!!.level)
        // Cancelling skips the restart, but the change must still be journaled. Scrolling throws
        // until the entry "OFF → EDITS" exists, so `runCatching` turns each failed attempt into
        // another poll.
        app.onNodeWithText(text(R.string.action_cancel)).performClick()
        app.waitUntil(timeoutMillis = 20_000) {
            runCatching { app.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("OFF → EDITS")) }.isSuccess
        }
    }

    @Test
    fun approvingEverythingAsTheServersDefaultNeedsTheRiskTicked() {
        openAutoApprove()
        tap(text(R.string.aa_level3_title))

        app.onNodeWithText(text(R.string.aa_level3_title_confirm, saved.profile.name)).assertExists()
        // Continue stays disabled until the risk checkbox is ticked; ticking it enables the
        // button.
        app.onNodeWithText(text(R.string.action_continue)).assertIsNotEnabled()
        app.onNodeWithText(text(R.string.aa_level3_check)).performClick()
        app.onNodeWithText(text(R.string.action_continue)).assertIsEnabled().performClick()

        // The biometric prompt comes next and only a recognised finger applies the level. These waits
        // run the main looper, where the view model's steps resume; waiting for a node would too.
        app.awaitWithMainLooper { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // While the prompt is showing, the stored default is still OFF, so nothing is applied
        // before authentication.
        assertEquals(AutoApproveLevel.OFF, runBlocking { saved.container.profileRepository.profile(saved.profile.id)!!.defaultAutoApprove })
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        app.waitForIdle()
        app.awaitWithMainLooper {
            // The repository is polled because saving the new default happens asynchronously after
            // the successful authentication.
            runBlocking { saved.container.profileRepository.profile(saved.profile.id)!!.defaultAutoApprove } == AutoApproveLevel.ALL
        }
    }

    @Test
    fun addsAllowAndDenyRulesOnceAndRemovesThem() {
        openAutoApprove()
        tap(text(R.string.aa_lists_title))
        // Types the pattern into the single text field, taps add, and waits for the snackbar
        // message the repository's result produces.
        fun add(pattern: String, message: Int) {
            app.onNode(hasSetTextAction()).performTextInput(pattern)
            app.onNodeWithContentDescription(text(R.string.action_add)).performClick()
            waitFor(text(message))
        }

        add("Bash(git status)", R.string.lists_rule_added)
        // Adding the same pattern again yields the "exists" message instead of a second stored
        // rule.
        add("Bash(git status)", R.string.lists_rule_exists)
        app.onNodeWithText(text(R.string.lists_tab_deny)).performClick()
        // The field is cleared so that the check below only finds the pattern if the deny tab
        // itself lists it.
        app.onNode(hasSetTextAction()).performTextClearance()
        app.onNodeWithText("Bash(git status)").assertDoesNotExist()
        add("rm -rf /srv", R.string.lists_rule_added)
        // The list follows the database, after the message.
        waitFor("rm -rf /srv")
        // The deny list holds only this one rule here, so exactly one delete button is present.
        app.onNodeWithContentDescription(text(R.string.action_delete)).performClick()
        app.waitUntil(timeoutMillis = 20_000) { app.onAllNodesWithText("rm -rf /srv").fetchSemanticsNodes().isEmpty() }

        // `first()` takes the current contents of the rules flow for this profile.
        val rules = runBlocking { saved.container.ruleRepository.observe(saved.profile.id).first() }
        // Exactly one rule survives: the allow rule, stored once despite the duplicate add, while
        // the deleted deny rule is gone.
        assertEquals(listOf(RuleKind.ALLOW to "Bash(git status)"), rules.map { it.kind to it.pattern })
    }
}

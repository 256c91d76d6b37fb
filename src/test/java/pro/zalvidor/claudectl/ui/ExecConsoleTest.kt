/*
 * Drives the command console of a saved loopback server. It opens the server from the list and
 * taps the top bar's unlabelled last icon, then waits until two enabled text fields exist. `run`
 * types a command into the second field and submits it with the IME action, then waits for the
 * exit-code line. Output assertions follow each run.
 */
package pro.zalvidor.claudectl.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.zalvidor.claudectl.MainActivity
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.testing.LoopbackHost

/** The command console on the loopback server, opened from the server's top bar. */
@RunWith(RobolectricTestRunner::class)
class ExecConsoleTest {
    companion object {
        @get:ClassRule @JvmStatic val host = LoopbackHost()
    }

    private val saved = LoopbackProfile(host)
    private val app = createAndroidComposeRule<MainActivity>()
    /**
     * The profile is saved before the activity starts, so the servers list shows it on first load.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(saved).around(app)

    /** Taps the last icon of the top bar (64 dp high here), which carries no label. */
    private fun clickLastTopBarAction() {
        // Only clickable nodes whose bottom edge lies above 100 in root coordinates are kept,
        // which limits the search to the top bar; the rightmost of those is its last icon.
        val top = app.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.boundsInRoot.bottom < 100 }
            .maxBy { it.boundsInRoot.right }
        // The icon has no text or description to match, so it is found again by its semantics node
        // id.
        app.onNode(SemanticsMatcher("top bar action") { it.id == top.id }).performClick()
    }

    private fun run(command: String, exitCode: Int) {
        // Index 1 picks the second of the two enabled text fields waited for below, which is the
        // command field.
        val field = app.onAllNodes(hasSetTextAction())[1]
        field.performTextInput(command)
        field.performImeAction()
        // The exit code is formatted into the same string resource the console uses, so the wait
        // matches the shown line exactly.
        val shown = app.activity.getString(R.string.exec_exit_code, exitCode)
        app.waitUntil(timeoutMillis = 20_000) { app.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun runsCommandsInAFolderAndShowsOutputErrorsAndExitCodes() {
        app.waitUntil(timeoutMillis = 20_000) { app.onAllNodesWithText(saved.profile.name).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText(saved.profile.name).performClick()
        clickLastTopBarAction()
        app.waitUntil(timeoutMillis = 20_000) {
            app.onAllNodes(hasSetTextAction() and isEnabled()).fetchSemanticsNodes().size == 2
        }

        // `$PWD` is escaped so the remote shell expands it; the expected output then shows the
        // command ran in the remote home folder, and stderr output is displayed too.
        run("echo exec-out \$PWD; echo exec-err >&2", 0)
        app.onNodeWithText("exec-out ${host.remoteHome}").assertExists()
        app.onNodeWithText("exec-err").assertExists()
        // `ls` on a path that does not exist exits with status 2, which must appear as the exit
        // code.
        run("ls /nonexistent-exec", 2)
    }
}

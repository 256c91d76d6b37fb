/*
 * Drives MainActivity through agent scenarios against the loopback host. Each test connects to its
 * own saved profile, trusts the host key on screen, starts or resumes an agent in its workspace
 * and answers prompts in dialogs. It then checks remote files, the agent's terminal screen and the
 * journal. The saved rule writes the profile, its default rules and the workspace before the
 * activity launches. tearDown stops only this profile's sessions and removes the folder and its
 * conversation files.
 */
package pro.zalvidor.claudectl.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.zalvidor.claudectl.ClaudeCtlApp
import pro.zalvidor.claudectl.MainActivity
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.agent.AgentStatus
import pro.zalvidor.claudectl.agent.ClaudeProjects
import pro.zalvidor.claudectl.agent.TmuxSession
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.autoapprove.JournalKind
import pro.zalvidor.claudectl.terminal.TerminalTranscript
import pro.zalvidor.claudectl.testing.LoopbackHost

/**
 * The agent jobs driven through MainActivity against the loopback host and the stand-in CLI: each
 * test has its own profile and workspace folder, saved as a person would have done earlier.
 */
@RunWith(RobolectricTestRunner::class)
// A phone's height, so the terminal has the rows for a whole permission prompt.
@Config(qualifiers = "w411dp-h891dp")
class AgentTerminalTest {
    companion object {
        @get:ClassRule @JvmStatic val host = LoopbackHost()
    }

    /**
     * A random tag keeps the folder, the profile name and the conversation files apart from other
     * tests and from earlier runs on the same host.
     */
    private val tag = UUID.randomUUID().toString().take(8)
    private val folder = "t-terminal-$tag"
    private val profile = host.profile().copy(name = "terminal-$tag")
    /** Where the stand-in keeps the folder's conversations. */
    private val transcripts = "${host.remoteHome}/.claude/projects/" + ClaudeProjects.slug("${host.remoteHome}/$folder")
    private val container get() = ApplicationProvider.getApplicationContext<ClaudeCtlApp>().container

    /**
     * This is the outer rule of the chain, so the profile and workspace exist before the activity
     * first loads the server list. trustKey = false leaves the host key to be accepted on screen.
     */
    private val saved = object : ExternalResource() {
        override fun before() {
            host.runAsUser("mkdir -p ~/$folder")
            runBlocking {
                host.save(container, profile, trustKey = false)
                container.ruleRepository.seedDefaults(profile.id)
                container.profileRepository.addWorkspace(profile.id, "~/$folder", AutoApproveLevel.OFF, "sonnet")
            }
        }
    }
    /**
     * Not a rule on its own: it joins the chain so that it runs after saved.
     */
    val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(saved).around(app)

    @After
    fun tearDown() {
        // Only this test's agents: those of its own profile.
        runBlocking { container.agentManager.stopSessions(profile.id) }
        host.runAsUser("rm -rf ~/$folder $transcripts")
    }

    private fun text(id: Int) = app.activity.getString(id)

    /** Waits for what happens over SSH; the main looper's clock goes on as on a device, so the app's delays pass. */
    private fun await(what: () -> Boolean) = app.waitUntil(timeoutMillis = 20_000) {
        // Each poll moves the main looper's clock by 20 ms, so delayed posts run, and waitForIdle
        // lets Compose settle before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        app.waitForIdle()
        what()
    }

    private fun screenText(): String {
        // single fails unless this profile has exactly one agent. Callers that may poll before the
        // agent exists wrap this in runCatching.
        val agent = container.agentManager.agents.value.single { it.profileId == profile.id }
        return TerminalTranscript.plainText(container.agentManager.screenOf(agent.id)!!.value.rows)
    }

    private fun remote(command: String) = host.runAsUser("cd ~/$folder && $command").trim()

    /** Opens the saved server and connects, trusting its key. */
    private fun connect() {
        awaitText(profile.name)
        app.onNodeWithText(profile.name).performClick()
        app.onNodeWithText(text(R.string.action_connect)).performClick()
        // With the key untrusted, connecting shows the host-key dialog, and only after Trust does
        // the new-agent action appear.
        awaitText(text(R.string.hostkey_trust))
        app.onNodeWithText(text(R.string.hostkey_trust)).performClick()
        awaitText(text(R.string.agents_new))
    }

    private fun inDialog(label: String) = app.onNode(hasText(label) and hasAnyAncestor(isDialog()))

    private fun awaitText(label: String) = await { app.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }

    /** Connects and starts an agent in the workspace: its terminal opens. */
    private fun startAgent() {
        connect()
        app.onNodeWithText(text(R.string.agents_new)).performClick()
        inDialog(folder).performClick()
        await { "shift+tab to cycle" in runCatching { screenText() }.getOrDefault("") }
    }

    /**
     * Leaves a saved conversation of the workspace on the host, one JSON line per (type, content),
     * then connects and opens the session picker, which offers it. Returns its session id.
     */
    private fun openPickerOnASavedConversation(vararg messages: Pair<String, String>): String {
        val session = UUID.randomUUID().toString()
        // Each message becomes one single-quoted JSON argument. printf repeats its format for each
        // one, writing one line per message into the session's .jsonl file.
        val lines = messages.joinToString(" ") { (type, content) ->
            "'{\"type\":\"$type\",\"content\":\"$content\",\"sessionId\":\"$session\"}'"
        }
        host.runAsUser("mkdir -p $transcripts && printf '%s\\n' $lines > $transcripts/$session.jsonl")
        connect()
        app.onNodeWithText(text(R.string.agent_resume)).performClick()
        awaitText(messages.first().second)
        return session
    }

    private fun send(prompt: String) {
        // onNode needs a single match, and the terminal's input line is the one field that accepts
        // text.
        app.onNode(hasSetTextAction()).performTextInput(prompt)
        app.onNodeWithContentDescription(text(R.string.terminal_send)).performClick()
    }

    /**
     * The label can appear on more than one node, and the first one is clicked.
     */
    private fun backToServer() = app.onAllNodesWithText(text(R.string.terminal_all_agents))[0].performClick()

    /**
     * first takes the journal's current list for this profile.
     */
    private fun journal() = runBlocking { container.journalRepository.observeFor(profile.id).first() }

    @Test
    fun aCommandAllowedInTheAppRunsAndItsOutputShows() {
        startAgent()
        // The dollar sign is escaped so Kotlin leaves the arithmetic to the shell, which writes
        // 42.
        send("run: echo \$((6*7)) > answer.txt; cat answer.txt")
        // Away from the terminal the prompt comes as a dialog.
        backToServer()
        awaitText(text(R.string.perm_allow_once))
        app.onNodeWithText(text(R.string.perm_allow_once)).performClick()
        await { remote("cat answer.txt 2>/dev/null") == "42" }
        await { "⎿  42" in screenText() }
        // Asking the user is journaled under the tool name Bash.
        assertEquals("Bash", journal().first { it.kind == JournalKind.ASKED_USER }.tool)
    }

    @Test
    fun aPromptAfterAnAnsweredTurnWaitsForTheUserAndIsJournaledOnce() {
        startAgent()
        send("Why do zebras have stripes?")
        await { "Which word" in screenText() }
        send("run: echo \$((17*3)) > out.txt; cat out.txt")
        backToServer()
        // A person's pause before looking: the app's clock runs on while the prompt is drawn.
        repeat(60) {
            // Sixty steps of 100 ms move the app's clock six seconds, and the real 50 ms sleeps
            // let the SSH side keep pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        awaitText(text(R.string.perm_request_title))
        // Nothing answered the prompt during the pause, so the agent is still waiting.
        assertEquals(AgentStatus.AWAITING_PERMISSION, container.agentManager.agents.value.single().status)
        // There is one ASKED_USER entry, although the prompt stayed drawn through the whole pause.
        assertEquals(1, journal().count { it.kind == JournalKind.ASKED_USER })
    }

    @Test
    fun aCommandDeniedInTheAppDoesNotRun() {
        startAgent()
        send("run: touch denied.txt")
        backToServer()
        awaitText(text(R.string.perm_deny))
        app.onNodeWithText(text(R.string.perm_deny)).performClick()
        await { "Declined" in screenText() }
        // Declined shows on screen, and the host never got the file.
        assertEquals("no", remote("test -e denied.txt && echo yes || echo no"))
    }

    @Test
    fun aPromptAnsweredInTheTerminalTakesItsDialogAway() {
        startAgent()
        // The tmux session name lets the host answer the prompt outside the app.
        val session = container.agentManager.agents.value.single().tmuxSession
        send("run: touch answered.txt")
        backToServer()
        awaitText(text(R.string.perm_request_title))
        // Answered at the server, as from a PC attached to the same tmux session.
        host.runAsUser("tmux send-keys -t '$session' Enter")
        // The dialog goes away with no tap in the app, and Enter on the prompt's default choice
        // ran the command.
        await { app.onAllNodesWithText(text(R.string.perm_request_title)).fetchSemanticsNodes().isEmpty() }
        assertEquals("yes", remote("test -e answered.txt && echo yes || echo no"))
    }

    @Test
    fun anEditAllowedByTheLevelSetInTheSheetIsAnsweredWithoutAsking() {
        startAgent()
        val off = text(R.string.aa_level0_short)
        // The bar shows the current level's short name, and tapping it opens the level sheet.
        app.onNodeWithText(app.activity.getString(R.string.terminal_autoapprove_bar, off)).performClick()
        inDialog(text(R.string.aa_level1_title)).performClick()
        // The running agent keeps its launch flags: no restart now.
        inDialog(text(R.string.action_cancel)).performClick()
        val changed = app.activity.getString(R.string.aa_level_changed, folder, text(R.string.aa_level1_short))
        // The test waits until the level-changed message is gone before sending.
        await { app.onAllNodesWithText(changed).fetchSemanticsNodes().isEmpty() }
        send("write note.txt: by the rules")
        await { remote("cat note.txt 2>/dev/null") == "by the rules" }
        // The Edit was approved by the new level without asking.
        assertEquals(JournalKind.AUTO_APPROVED, journal().first { it.tool == "Edit" }.kind)
    }

    @Test
    fun aSavedConversationResumes() {
        val session = openPickerOnASavedConversation("user" to "remember $tag", "assistant" to "noted $tag")
        app.onNodeWithText("remember $tag").performClick()
        // The resumed answer shows with its bullet, and the agent carries the saved file's session
        // id.
        await { "● noted $tag" in runCatching { screenText() }.getOrDefault("") }
        assertEquals(session, container.agentManager.agents.value.single().claudeSessionId)
    }

    @Test
    fun aStartRefusedOnceTheLinkHasGoneIsShown() {
        openPickerOnASavedConversation("user" to "remember $tag")
        // The link goes while the picker is open.
        runBlocking { container.connectionManager.disconnect(profile.id) }
        inDialog(text(R.string.session_pick_fresh)).performClick()
        // Starting fresh after the disconnect must show the not-connected refusal.
        awaitText(text(R.string.agent_refusal_not_connected))
    }

    @Test
    fun stoppingAnAgentEndsItsTmuxSession() {
        startAgent()
        val session = container.agentManager.agents.value.single().tmuxSession
        backToServer()
        app.onNodeWithText(text(R.string.action_stop)).performClick()
        await { container.agentManager.agents.value.isEmpty() }
        // The host's tmux listing must no longer name the stopped session.
        assertFalse(session in host.runAsUser(TmuxSession.LIST))
    }

    @Test
    fun stopAllEndsBothAgentsOfTheWorkspaceAndNoOtherSession() {
        val other = "claudectl-other-$tag"
        // An unrelated tmux session of the same host user, which stop-all must leave running. Its
        // 600 s sleep outlasts the test.
        host.runAsUser("tmux new-session -d -s $other sleep 600")
        startAgent()
        backToServer()
        // A second agent in the same workspace, after the app asks.
        app.onNodeWithText(text(R.string.action_duplicate)).performClick()
        awaitText(text(R.string.agent_second_title))
        // Continue confirms a second agent in the same workspace.
        inDialog(text(R.string.action_continue)).performClick()
        await { container.agentManager.agents.value.size == 2 }
        val ours = container.agentManager.agents.value.map { it.tmuxSession }
        backToServer()
        app.onNodeWithText(text(R.string.agents_stop_all)).performClick()
        inDialog(text(R.string.action_stop)).performClick()
        await { container.agentManager.agents.value.isEmpty() }
        // The listing is taken before the other session is killed, so the assertions see what
        // stop-all left.
        val left = host.runAsUser(TmuxSession.LIST)
        host.runAsUser("tmux kill-session -t $other")
        assertTrue(other in left)
        assertTrue(ours.none { it in left })
    }

    @Test
    fun theCommandMenuSendsContext() {
        startAgent()
        app.onNodeWithContentDescription(text(R.string.cmd_menu)).performClick()
        // The menu sends /context to the agent, and its reply includes "Context: ".
        inDialog("/context").performClick()
        await { "Context: " in screenText() }
    }
}

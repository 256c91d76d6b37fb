/*
 * Exercises AgentManager end to end against a real SSH loopback host and the claude command it
 * provides. Each test connects a profile, makes workspace folders, and starts agents or shells. It
 * drives them with prompts, keys and commands, then checks the rendered screen, the agent list and
 * the host's own state through plain exec calls. Every manager made by newManager shares one IO
 * scope and one trust setup and is recorded in managers, so tearDown can stop its agents and drop
 * its links. Every workspace path is recorded in dirs and deleted at the end, and helpers poll the
 * screen because output arrives asynchronously.
 */
package pro.zalvidor.claudectl.agent

import android.app.Application
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.domain.HostType
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.domain.Workspace
import pro.zalvidor.claudectl.ssh.SshConnectionManager
import pro.zalvidor.claudectl.ssh.SshCredentials
import pro.zalvidor.claudectl.terminal.TerminalKeys
import pro.zalvidor.claudectl.terminal.TerminalTranscript
import pro.zalvidor.claudectl.testing.LoopbackHost

/**
 * The agent jobs not covered by [AgentManagerLoopbackTest], on the loopback host with the
 * stand-in CLI, through an [AgentManager] built as di/AppContainer builds it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AgentJobsLoopbackTest {
    /**
     * ClassRule applies the host once around the whole class, so all tests share it; JvmStatic
     * exposes it as a static field, which JUnit requires of class rules.
     */
    companion object {
        @get:ClassRule @JvmStatic val host = LoopbackHost()
    }

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the rest, and Dispatchers.IO
     * carries the blocking SSH work; tearDown cancels this scope only after the agents are
     * stopped.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read once, so every connection manager built here trusts the same known-hosts set.
     */
    private val trusted = host.knownHosts()
    /**
     * The usage provider lambda reads this on every call rather than copying it at construction,
     * so a test can set it before starting an agent and the already built manager sees the change.
     */
    private var usageEnabled = false
    /**
     * Every manager from newManager, the restarted one included, so tearDown reaches them all.
     */
    private val managers = mutableListOf<AgentManager>()
    /**
     * Workspace paths handed out by workspace(), removed together by one rm -rf at teardown.
     */
    private val dirs = mutableListOf<String>()
    /**
     * Must stay below scope and managers: property initialisers run in order, and newManager uses
     * the scope and appends to managers immediately.
     */
    private val manager = newManager()

    /** A fresh connection manager and agent manager, as after an app start. */
    private fun newManager() = AgentManager(
        scope = scope,
        connections = SshConnectionManager(scope, { trusted }, { SshCredentials(password = host.password) }),
        idleThresholdMillisProvider = { 1_000 },
        scrollbackLinesProvider = { 2000 },
        historyTruncatedNotice = { max -> "history trimmed to $max lines" },
        usageEnabledProvider = { usageEnabled },
        mainScreenTuiProvider = { false },
        keepHostAwakeProvider = { true },
        sleepInhibitReason = { name -> "ClaudeCtl: $name" },
    ).also { managers += it }

    /**
     * Stops every agent of every manager, then drops that manager's connections, then cancels the
     * shared scope and finally deletes the recorded folders through the host rule.
     */
    @After
    fun tearDown() = runBlocking {
        for (m in managers) {
            m.agents.value.forEach { m.stop(it.id) }
            m.connections.disconnectAll()
        }
        scope.cancel()
        host.runAsUser("rm -rf " + dirs.joinToString(" "))
        // runBlocking returns its block's last expression; ending on Unit keeps tearDown a void
        // method, as JUnit requires.
        Unit
    }

    /**
     * Returns the profile itself, so a test can connect and bind it in one expression; m lets the
     * restarted manager connect too.
     */
    private suspend fun connect(profile: Profile, m: AgentManager = manager) = profile.also { m.connections.connect(it) }

    /**
     * Blocks on the default manager's link, and the !! fails at once if the profile was never
     * connected. Only stdout is returned, so error output never reaches the comparisons.
     */
    private fun exec(profile: Profile, command: String) =
        runBlocking { manager.connections.connectionFor(profile.id)!!.exec(command).stdout }

    /** A workspace folder of this test under the test user's home, created unless [create] is false. */
    private suspend fun workspace(profile: Profile, create: Boolean = true, path: String = "~/t-agent-" + UUID.randomUUID().toString().take(8)): Workspace {
        // Recorded before the folder exists, so a path created later, as in the missing-folder
        // test, is still cleaned up.
        dirs += path
        // With create=false the folder stays absent, which provokes a MissingDirectory refusal on
        // start.
        if (create) manager.createDirectory(profile.id, path).getOrThrow()
        // The id is the path prefixed with w-, and the name is the last path segment.
        return Workspace("w-$path", profile.id, path.substringAfterLast('/'), path, hash = "")
    }

    /**
     * Joins the agent's current screen rows into plain text; the !! fails if the manager has no
     * screen for that id.
     */
    private fun text(agentId: String, m: AgentManager = manager) = TerminalTranscript.plainText(m.screenOf(agentId)!!.value.rows)

    /**
     * Polls every 100 ms; if the text has not appeared within 20 s, withTimeout throws and the
     * test fails.
     */
    private suspend fun awaitScreen(agentId: String, text: String, m: AgentManager = manager) = withTimeout(20_000) {
        while (text !in text(agentId, m)) delay(100)
    }

    private suspend fun start(
        profile: Profile,
        workspace: Workspace,
        level: AutoApproveLevel = AutoApproveLevel.OFF,
        rules: List<String> = emptyList(),
        resume: String? = null,
        continueLast: Boolean = false,
    ): Agent {
        // getOrThrow turns a refused start into a test failure; tests that expect a refusal call
        // manager.start directly instead.
        val agent = manager.start(profile, workspace, level, rules, resume = resume, continueLast = continueLast).getOrThrow()
        // Marks the agent visible, then waits for the CLI's mode hint, which these tests take as
        // the point where it accepts input.
        manager.setVisible(agent.id)
        awaitScreen(agent.id, "shift+tab to cycle")
        return agent
    }

    /**
     * Only valid for a failed start: on success exceptionOrNull is null, the cast throws, and the
     * test fails.
     */
    private fun refusal(result: Result<Agent>) = (result.exceptionOrNull() as AgentManager.StartRefusedException).refusal

    @Test
    fun startsWithoutTmuxOnAHomePcInTheLevelsPermissionMode() = runBlocking {
        // A home PC with keepHostAwake: the loopback host has no gnome-session-inhibit, so the agent starts bare.
        val profile = connect(host.profile(useTmux = false).copy(hostType = HostType.HOME_PC))
        val edits = start(profile, workspace(profile), AutoApproveLevel.EDITS)
        // Without tmux the agent is not persistent, and no tmux session of its name is listed.
        assertFalse(edits.persistent)
        assertFalse(edits.tmuxSession in exec(profile, TmuxSession.LIST))
        // At EDITS the file write needs no answer; the file's content on the host proves the edit
        // ran.
        manager.sendPrompt(edits.id, "write note.txt: hi there")
        awaitScreen(edits.id, "Created note.txt")
        assertEquals("hi there\n", exec(profile, "cat ${edits.path}/note.txt"))

        // ALLOWLIST with Bash(echo:*) lets the echo run unprompted. The last check covers both
        // agents, so neither was left waiting on a permission.
        val allow = start(profile, workspace(profile), AutoApproveLevel.ALLOWLIST, listOf("Bash(echo:*)"))
        manager.sendPrompt(allow.id, "run: echo hi")
        awaitScreen(allow.id, "Ran `echo hi`: exit status 0")
        assertTrue(manager.agents.value.all { it.pendingPermission == null && it.status != AgentStatus.AWAITING_PERMISSION })
    }

    @Test
    fun refusesOverTheLimitAnOverlapAndAMissingFolderUntilItIsCreated() = runBlocking {
        // agentLimit 2 allows two agents. The overlap and missing-folder refusals are checked
        // while only one runs, so the limit is not what refuses them.
        val profile = connect(host.profile(useTmux = false).copy(agentLimit = 2))
        val first = start(profile, workspace(profile))
        // A workspace under first's folder overlaps it, and the refusal names the agent already
        // there.
        val inside = Workspace("w-in", profile.id, "in", first.path + "/sub", hash = "")
        assertEquals(StartRefusal.DirectoryOverlap(first.name, first.path), refusal(manager.start(profile, inside, AutoApproveLevel.OFF, emptyList())))

        val missing = workspace(profile, create = false)
        assertEquals(StartRefusal.MissingDirectory(missing.path), refusal(manager.start(profile, missing, AutoApproveLevel.OFF, emptyList())))
        // Once created, the same workspace starts, which brings the count to two.
        manager.createDirectory(profile.id, missing.path).getOrThrow()
        start(profile, missing)

        // A third start is refused with LimitReached(2, 2): two running against a limit of two.
        assertEquals(StartRefusal.LimitReached(2, 2), refusal(manager.start(profile, workspace(profile), AutoApproveLevel.OFF, emptyList())))
    }

    @Test
    fun resumesASavedConversationAndContinuesTheLast() = runBlocking {
        val profile = connect(host.profile(useTmux = false))
        val ws = workspace(profile)
        val first = start(profile, ws)
        // Waiting for the reversed reply makes sure the turn finished before the agent is stopped.
        manager.sendPrompt(first.id, "remember the walrus")
        awaitScreen(first.id, "Reversed: \"surlaw eht rebmemer\"")
        manager.stop(first.id)

        // Exactly one saved conversation is expected in the folder, previewed by its first prompt.
        val saved = manager.sessionsIn(profile.id, ws.path).single()
        assertEquals("remember the walrus", saved.preview)
        // Resuming by id brings the earlier prompt back into the new screen.
        val resumed = start(profile, ws, resume = saved.id)
        awaitScreen(resumed.id, "resumed session ${saved.id}")
        assertTrue("> remember the walrus" in text(resumed.id))
        manager.stop(resumed.id)

        // continueLast without an id lands in the same session, and lastResumeFellBack stays null.
        val continued = start(profile, ws, continueLast = true)
        awaitScreen(continued.id, "resumed session ${saved.id}")
        assertNull(manager.lastResumeFellBack.value)
    }

    @Test
    fun promptsKeysAndCommandsAndTheDetectedStatus() = runBlocking {
        val profile = connect(host.profile(useTmux = false))
        val agent = start(profile, workspace(profile))
        // UNDISPATCHED runs the block up to its first suspension immediately. The collector is
        // therefore subscribed before the prompt is sent and cannot miss the Finished signal.
        val finished = async(start = CoroutineStart.UNDISPATCHED) {
            manager.events.filterIsInstance<AgentManager.Signal.Finished>().first { it.agent.id == agent.id }
        }
        manager.sendPrompt(agent.id, "is this a question?")
        // The status is RUNNING as soon as sendPrompt returns.
        assertEquals(AgentStatus.RUNNING, manager.agentById(agent.id)!!.status)
        // The Finished signal for this prompt must report asking, and afterwards the agent is
        // IDLE.
        assertTrue(withTimeout(20_000) { finished.await() }.asking)
        assertEquals(AgentStatus.IDLE, manager.agentById(agent.id)!!.status)

        // Shift+Tab cycles the permission mode; /permissions is taken from the base slash-command
        // list, and its output confirms acceptEdits.
        manager.sendKey(agent.id, TerminalKeys.SHIFT_TAB)
        awaitScreen(agent.id, "accept edits on")
        manager.sendCommand(agent.id, SlashCommands.BASE.first { it.command == "/permissions" })
        awaitScreen(agent.id, "Mode acceptEdits.")
    }

    @Test
    fun stopsOneAgentForciblyAndOnlyTheGivenServersSessions() = runBlocking {
        // Two profiles on the same host, both with tmux sessions, so one tmux list from mine also
        // shows the other's session.
        val mine = connect(host.profile())
        val other = connect(host.profile())
        val forced = start(mine, workspace(mine))
        val graceful = start(mine, workspace(mine))
        val kept = start(other, workspace(other))

        // stop removes the tmux session at once: it is absent from the list straight after.
        manager.stop(forced.id)
        assertFalse(forced.tmuxSession in exec(mine, TmuxSession.LIST))
        // stopSessions covers only mine.id and returns a map keyed by agent id; forced is already
        // gone, so only graceful is in it.
        assertEquals(setOf(graceful.id), manager.stopSessions(mine.id).keys)
        val live = exec(mine, TmuxSession.LIST)
        assertFalse(graceful.tmuxSession in live)
        assertTrue(kept.tmuxSession in live)
        // Only the other profile's agent remains in the list.
        assertEquals(listOf(kept.id), manager.agents.value.map { it.id })
    }

    @Test
    fun shellReopenedAfterAnAppRestartShowsItsHistoryAndResizes() = runBlocking {
        val profile = connect(host.profile())
        val dir = workspace(profile).path
        // startShell yields a SHELL agent; rename trims the surrounding spaces.
        val shell = manager.startShell(profile, "shell", dir).getOrThrow()
        assertEquals(AgentKind.SHELL, shell.kind)
        manager.rename(shell.id, "  my shell  ", "shell")
        assertEquals("my shell", manager.agentById(shell.id)!!.name)
        manager.setVisible(shell.id)
        // The \$ stops Kotlin templating, so the remote shell evaluates 6*7 to 42; seq adds 60
        // lines after the mark.
        manager.sendPrompt(shell.id, "echo mark-\$((6*7)); seq 1000 1059")
        // Waiting for the last number makes sure all output has arrived before release.
        awaitScreen(shell.id, "\n1059\n")
        manager.release(profile.id) // the app process ends; tmux keeps the shell

        // A new manager, as after an app start, reopens a shell in the same folder and lands in
        // the same tmux session.
        val restarted = newManager()
        connect(profile, restarted)
        val reopened = restarted.startShell(profile, "shell", dir).getOrThrow()
        assertEquals(shell.tmuxSession, reopened.tmuxSession)
        restarted.setVisible(reopened.id)
        // mark-42 only exists in the earlier output, so seeing it proves the reopened screen
        // carries the history.
        awaitScreen(reopened.id, "mark-42", restarted)
        // resize updates the local screen at once; tmux's window size is polled until it reads
        // 60x20.
        restarted.resize(reopened.id, 60, 20)
        assertEquals(60, restarted.screenOf(reopened.id)!!.value.columns)
        val size = "tmux display -p -t ${shell.tmuxSession} '#{window_width}x#{window_height}'"
        withTimeout(10_000) { while (restarted.connections.connectionFor(profile.id)!!.exec(size).stdout.trim() != "60x20") delay(100) }
    }

    @Test
    fun usageFillsFromTheStatusLineAndClearingKeepsTheSettingsFile() = runBlocking {
        // Set before start, so the provider reports usage as on for this agent.
        usageEnabled = true
        val profile = connect(host.profile(useTmux = false))
        val agent = start(profile, workspace(profile))
        // Waits until any agent in the list has a usage snapshot from its status line.
        withTimeout(25_000) { manager.agents.first { list -> list.any { it.usage != null } } }

        // clearUsageData reports true and drops the agent's snapshot.
        assertTrue(manager.clearUsageData())
        assertNull(manager.agentById(agent.id)!!.usage)
        val dir = "~/.claude/claudectl"
        // The grep keeps only entries naming settings or statusline, and the ls prints the agent's
        // status file only if it exists. The single line settings.json therefore shows that the
        // status-line files and the per-agent file are gone while the settings file stayed.
        assertEquals("settings.json\n", exec(profile, "cd $dir && ls -A | grep -e settings -e statusline; ls status/${agent.id}.json 2>/dev/null"))
    }
}

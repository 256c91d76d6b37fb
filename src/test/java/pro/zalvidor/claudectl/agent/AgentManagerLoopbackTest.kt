/*
 * Drives AgentManager against the loopback host over a password-authenticated profile with tmux,
 * covering permission answers, graceful stop and reattachment after the SSH link dies. Each test
 * gets one scope, one connection manager and one agent manager, all shut down in tearDown.
 * startAgent connects, creates a fresh home folder and starts an agent at OFF. It then waits for
 * the ready screen and returns the agent with the folder's absolute path.
 */
package pro.zalvidor.claudectl.agent

import android.app.Application
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.domain.AuthMethod
import pro.zalvidor.claudectl.domain.Workspace
import pro.zalvidor.claudectl.ssh.SshConnectionManager
import pro.zalvidor.claudectl.ssh.SshCredentials
import pro.zalvidor.claudectl.terminal.TerminalTranscript
import pro.zalvidor.claudectl.testing.LoopbackHost

/** Agents in tmux on the loopback host, run by the stand-in CLI (stubs/claude). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AgentManagerLoopbackTest {
    companion object {
        @get:ClassRule @JvmStatic val host = LoopbackHost()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val profile = host.profile(AuthMethod.PASSWORD)
    private val trusted = host.knownHosts()
    private val connections = SshConnectionManager(scope, { trusted }, { SshCredentials(password = host.password) })
    /**
     * Built with only the idle threshold, 1 000 ms, so every other provider keeps its default.
     */
    private val manager = AgentManager(scope, connections, idleThresholdMillisProvider = { 1_000 })

    /**
     * stopAll runs first, then disconnectAll, then the scope is cancelled.
     */
    @After
    fun tearDown() = runBlocking {
        manager.stopAll()
        connections.disconnectAll()
        scope.cancel()
    }

    private fun exec(command: String) = runBlocking { connections.connectionFor(profile.id)!!.exec(command).stdout }

    private suspend fun awaitScreen(agentId: String, text: String) = withTimeout(20_000) {
        while (text !in TerminalTranscript.plainText(manager.screenOf(agentId)!!.value.rows)) delay(100)
    }

    /**
     * Waits for the first emitted agent list in which this agent passes test, then returns that
     * agent from the same list, so the returned fields are the ones that passed.
     */
    private suspend fun awaitAgent(agentId: String, test: (Agent) -> Boolean): Agent = withTimeout(20_000) {
        manager.agents.first { list -> list.any { it.id == agentId && test(it) } }.first { it.id == agentId }
    }

    /** Starts the stand-in in a fresh workspace under the test user's home. */
    private suspend fun startAgent(): Pair<Agent, String> {
        connections.connect(profile)
        val path = "~/ws-" + UUID.randomUUID().toString().take(8)
        // The absolute path matters because the file checks below quote it in single quotes, where
        // a ~ would not be expanded.
        val absolute = manager.createDirectory(profile.id, path).getOrThrow()
        val workspace = Workspace("w-$path", profile.id, "ws", path, hash = "")
        val agent = manager.start(profile, workspace, AutoApproveLevel.OFF, emptyList()).getOrThrow()
        manager.setVisible(agent.id)
        awaitScreen(agent.id, "shift+tab to cycle")
        return agent to absolute
    }

    @Test
    fun startsInTmuxAnswersPromptsAndStopsCleanly() = runBlocking {
        val (agent, dir) = startAgent()
        assertTrue(agent.persistent)
        assertTrue(agent.tmuxSession in exec(TmuxSession.LIST))

        // A shell-command prompt raises a Bash permission prompt; allowing it lets the file be
        // written, and the file is polled until it reads yes.
        manager.sendPrompt(agent.id, "run: echo yes > allowed.txt")
        assertEquals("Bash", awaitAgent(agent.id) { it.pendingPermission != null }.pendingPermission!!.tool)
        manager.answerPermission(agent.id, allow = true)
        withTimeout(20_000) { while (exec("cat '$dir/allowed.txt' 2>/dev/null") != "yes\n") delay(100) }

        // The second prompt is sent only after the first turn has gone IDLE.
        awaitAgent(agent.id) { it.status == AgentStatus.IDLE }
        manager.sendPrompt(agent.id, "run: touch denied.txt")
        awaitAgent(agent.id) { it.status == AgentStatus.AWAITING_PERMISSION }
        // Denying leaves no denied.txt behind.
        manager.answerPermission(agent.id, allow = false)
        awaitAgent(agent.id) { it.status == AgentStatus.IDLE }
        assertEquals("no\n", exec("test -e '$dir/denied.txt' && echo yes || echo no"))

        // stopGracefully reports CLEAN here, and afterwards both the tmux session and the agent
        // entry are gone.
        assertEquals(StopOutcome.CLEAN, manager.stopGracefully(agent.id))
        assertFalse(agent.tmuxSession in exec(TmuxSession.LIST))
        assertTrue(manager.agents.value.isEmpty())
        // The conversation stays on the host for a later resume.
        assertEquals("run: echo yes > allowed.txt", manager.sessionsIn(profile.id, dir).single().preview)
    }

    @Test
    fun reattachesToTheSurvivingTmuxSessionAfterTheLinkDrops() = runBlocking {
        val (agent, _) = startAgent()
        // kill -9 \$PPID kills the parent of the shell running the command, which drops the link;
        // runCatching absorbs the exec failing as it dies.
        runCatching { connections.connectionFor(profile.id)!!.exec("kill -9 \$PPID") }
        // Waits up to 30 s for the connection manager to report a reconnect.
        withTimeout(30_000) {
            connections.events.first { it is SshConnectionManager.Event.Connected && it.reconnected }
        }
        // reattachAll rejoins the tmux session that survived on the host: the agent is IDLE and
        // answers a new prompt.
        manager.reattachAll(profile.id)

        assertEquals(AgentStatus.IDLE, manager.agentById(agent.id)!!.status)
        manager.sendPrompt(agent.id, "hello again")
        awaitScreen(agent.id, "Reversed: \"niaga olleh\"")
    }
}

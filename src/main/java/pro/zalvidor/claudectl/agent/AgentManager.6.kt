package pro.zalvidor.claudectl.agent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.ssh.SshConnection
import pro.zalvidor.claudectl.terminal.TerminalEmulator

class AgentManager(
    private val scope: CoroutineScope,
    /** Supplies the scrollback size for every newly created emulator. */
    private val scrollbackLinesProvider: () -> Int,
) {
    /**
     * Insertion-ordered, and reassigning an existing key keeps its slot, so a re-attached session
     * stays in its original position.
     */
    private val sessions = LinkedHashMap<String, AgentSession>()
    private val mutex = Mutex()
    /**
     * tryEmit never suspends; once 32 buffered signals are pending for a slow collector, further
     * signals are dropped.
     */
    private val _events = MutableSharedFlow<Signal>(extraBufferCapacity = 32)

    /** Re-attaches a profile's persistent agents to their surviving tmux sessions; agents that cannot be re-attached are marked as failed. */
    suspend fun reattachAll(profileId: String): Unit = mutex.withLock {
        // Without a connection, nothing is touched and agents keep their current status.
        val connection = connectionOf(profileId) ?: return
        // If listing the tmux sessions fails, treat it as an empty listing.
        val liveTmux = TmuxSession.ourSessions(
            runCatching { connection.exec("tmux ls -F '#{session_name}' 2>/dev/null || true").stdout }
                .getOrDefault(""),
        ).toSet()
        val profileSessions = sessions.values.filter { it.agent.profileId == profileId }
        AppLog.d("agent") { "re-attaching ${profileSessions.size} agent(s); ${liveTmux.size} tmux session(s) alive" }
        val lostAgents = ArrayList<Agent>()
        for (existing in profileSessions.toList()) {
            val agent = existing.agent
            // Captured before any update, since the status is later set to ERROR or reconciled.
            val wasRunning = agent.status == AgentStatus.RUNNING
            // The old reader stops before the emulator may be carried over, so it cannot write
            // into the new session's view.
            existing.readerJob?.cancel()
            runCatching { existing.channel.close() }

            // A persistent agent whose tmux session is gone is marked failed and reported; the
            // batch warning below fires only when no tmux session survived at all.
            if (agent.persistent && agent.tmuxSession !in liveTmux) {
                AppLog.w("agent") { "tmux session ${agent.tmuxSession} is gone; \"${agent.name}\" did not survive" }
                update(existing) { it.copy(status = AgentStatus.ERROR) }
                lostAgents += existing.agent
                _events.tryEmit(Signal.Failed(existing.agent, "tmux session ${agent.tmuxSession} is gone"))
                continue
            }

            // A non-persistent agent has nothing to re-attach to.
            if (!agent.persistent) {
                update(existing) { it.copy(status = AgentStatus.ERROR) }
                continue
            }

            // Re-attach the surviving tmux session on a fresh channel and emulator.
            val freshAgent = existing.agent
            val attach = TmuxSession.attach(freshAgent.tmuxSession)
            runCatching {
                // The shell size must match the emulator's 100x30 so tmux redraws to the same
                // grid.
                val channel = connection.openShell(100, 30)
                val fresh = TerminalEmulator(100, 30, scrollbackLinesProvider())
                val hadHistory = preloadHistory(connection, freshAgent, fresh)
                // The fresh emulator is used only if history loaded; otherwise the old screen
                // stays.
                val carry = if (hadHistory) fresh else existing.emulator  // never wipe the view
                val newSession = AgentSession(existing.agent, channel, carry, existing.detector)
                // Keep the tab's visibility on the new session.
                newSession.visible = existing.visible
                sessions[agent.id] = newSession
                // The reader starts before the attach command so the tmux redraw is not missed.
                newSession.readerJob = scope.launch { readerLoop(channel, newSession, freshAgent) }
                channel.write(attach + "\n")
                // Runs under the mutex, so other callers wait 1200 ms per re-attached agent.
                delay(1200)   // let the tmux redraw land in the emulator before detecting
                // Reconcile the detector with the redrawn screen, given whether the agent was
                // running before the drop.
                handle(
                    newSession,
                    newSession.detector.reconcileAfterReconnect(
                        newSession.emulator.tailText(12), wasRunning,
                    ),
                )
            }.onFailure {
                update(existing) { agentValue -> agentValue.copy(status = AgentStatus.ERROR) }
            }
        }
        // One publish after the loop covers every status change above.
        publishAgents()
        // Every persistent tmux session is gone: report all lost agents at once.
        if (lostAgents.isNotEmpty() && liveTmux.isEmpty()) {
            AppLog.w("agent") { "all ${lostAgents.size} persistent agent(s) lost their tmux sessions \u2014 host rebooted?" }
            _events.tryEmit(Signal.SessionsLost(lostAgents.toList()))
        }
    }

    companion object
}

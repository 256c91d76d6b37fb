package pro.zalvidor.claudectl.agent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.ssh.ShellChannel
import pro.zalvidor.claudectl.terminal.TerminalEmulator
import pro.zalvidor.claudectl.terminal.TerminalScreen

class AgentManager(
    private val scope: CoroutineScope,
    private val scrollbackLinesProvider: () -> Int = { 2000 },
    private val usageEnabledProvider: () -> Boolean = { true },
) {
    private inner class AgentSession(
        var agent: Agent,
        val channel: ShellChannel,
        val emulator: TerminalEmulator,
        val detector: ActivityDetector,
    ) {
        val screen = MutableStateFlow(TerminalScreen.empty)
        var readerJob: Job? = null
        var draft = ""
        var visible = false
        /**
         * Starting at 0 lets the first publish always pass the throttle.
         */
        private var lastPublishedAt = 0L

        /** Throttles snapshots: fast while the agent is on screen, slow in the background. */
        fun publish(force: Boolean = false) {
            val now = System.currentTimeMillis()
            // 16 ms gives about 60 snapshots a second while visible; hidden agents refresh at most
            // twice a second.
            val interval = if (visible) 16L else 500L
            // A snapshot skipped here is dropped, not deferred, so the screen can lag until the
            // next call; force bypasses the throttle.
            if (!force && now - lastPublishedAt < interval) return
            lastPublishedAt = now
            screen.value = emulator.snapshot(scrollbackLinesProvider())
        }
    }

    private val sessions = linkedMapOf<String, AgentSession>()
    private val _agents = MutableStateFlow<List<Agent>>(emptyList())
    /** Every agent, sorted by status rank then name. */
    val agents: StateFlow<List<Agent>> = _agents

    private var usageJob: Job? = null

    private fun ensureUsagePolling() {
        // A second poller is never started while one is still running.
        if (usageJob?.isActive == true) return
        usageJob = scope.launch {
            var cycle = 0
            while (isActive) {
                delay(10_000L)
                if (usageEnabledProvider()) {
                    // Every sixth poll covers all agents.
                    pollUsage(cycle % 6 == 0)
                    // Ticks with usage disabled leave cycle unchanged, so the first enabled poll
                    // (cycle 0) is a full one, then every 60 s while enabled.
                    cycle++
                }
            }
        }
    }

    private fun update(session: AgentSession, transform: (Agent) -> Agent) {
        session.agent = transform(session.agent)
        publishAgents()
    }

    private fun publishAgents() {
        _agents.update {
            // The whole list is rebuilt and re-sorted on every update, so map insertion order
            // never shows.
            sessions.values.map { it.agent }
                .sortedWith(compareBy({ it.status.rank }, { it.name }))
        }
    }

    companion object

    sealed interface Signal {
        data class Failed(val agent: Agent, val reason: String) : Signal

        data class Finished(val agent: Agent, val asking: Boolean) : Signal

        data class PermissionRequested(val agent: Agent) : Signal

        data class SessionsLost(val agents: List<Agent>) : Signal

        data class StatusChanged(val agent: Agent) : Signal
    }

    class StartRefusedException(val refusal: StartRefusal) : Exception(refusal.toString())
}

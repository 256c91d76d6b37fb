package pro.zalvidor.claudectl.agent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.ssh.SshConnection

class AgentManager(
    private val scope: CoroutineScope,
) {
    private val sessions = LinkedHashMap<String, AgentSession>()
    private val mutex = Mutex()
    private var tickJob: Job? = null
    private var usageJob: Job? = null
    /**
     * Holds up to 32 undelivered signals and then drops the oldest, so tryEmit never suspends or
     * fails and a slow collector misses older signals.
     */
    private val _events = MutableSharedFlow<Signal>(
        extraBufferCapacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Closes every agent's channel, forgets all agents and stops ticking. */
    suspend fun stopAll() {
        mutex.withLock {
            for (session in sessions.values) {
                session.readerJob?.cancel()
                // A failing close is ignored, so the remaining channels are still closed.
                runCatching { session.channel.close() }
            }
            sessions.clear()
            publishAgents()
            stopTicking()
        }
    }

    /** Closes and removes the agents of [profileId] — when the user disconnects the server. */
    suspend fun release(profileId: String) {
        mutex.withLock {
            // Filtering into a list first lets the loop remove entries from the map without
            // iterating it.
            val released = sessions.values.filter { it.agent.profileId == profileId }
            if (released.isNotEmpty()) {
                AppLog.d("agent") { "releasing ${released.size} agent(s) of a disconnected server" }
                for (session in released) {
                    session.readerJob?.cancel()
                    runCatching { session.channel.close() }
                    sessions.remove(session.agent.id)
                }
                publishAgents()
                // Ticking continues while any agent of another profile remains.
                if (sessions.isEmpty()) stopTicking()
            }
        }
    }

    /** Sets the agent's auto-approve level. */
    fun setLevel(agentId: String, level: AutoApproveLevel) {
        val session = sessions[agentId] ?: return
        update(session) { it.copy(autoApprove = level) }
    }

    /** Sets a display name (trimmed, at most 40 characters); empty → [fallback]. */
    fun rename(agentId: String, name: String, fallback: String) {
        val session = sessions[agentId] ?: return
        // Trims before truncating: a 50-character name keeps its first 40 characters, and a
        // whitespace-only name falls back.
        val clean = name.trim().take(40)
        update(session) { it.copy(name = clean.ifEmpty { fallback }) }
        _events.tryEmit(Signal.StatusChanged(session.agent))
    }

    /** Clears a pending permission once the user has answered it and returns the agent to RUNNING. */
    fun clearPermission(agentId: String) {
        val session = sessions[agentId] ?: return
        // Without a pending permission, the detector is not told of a user decision.
        if (session.agent.pendingPermission == null) return
        update(session) { it.copy(status = AgentStatus.RUNNING, pendingPermission = null) }
        handle(session, session.detector.onUserDecision())
    }

    /**
     * Sets the permission awaiting approval for [agentId]; null clears it. A non-null one moves the
     * agent to AWAITING_PERMISSION, a null one keeps the current status.
     */
    fun markPermission(agentId: String, pending: PendingPermission?) {
        val session = sessions[agentId] ?: return
        update(session) { it.copy(pendingPermission = pending, status = if (pending != null) AgentStatus.AWAITING_PERMISSION else it.status) }
    }

    /** Once per second, feeds a tick to every session's detector and republishes the session. */
    private fun ensureTicking() {
        // Calling this while the loop is active does nothing, so only one tick loop runs.
        if (tickJob?.isActive == true) return
        tickJob = scope.launch {
            while (isActive) {
                delay(1_000)
                // Copies the sessions first, so this pass works on a fixed list; a session
                // released during the pass still gets this tick.
                val current = sessions.values.toList()
                for (session in current) {
                    handle(session, session.detector.onTick())
                    session.publish()
                }
            }
        }
    }

    private fun stopTicking() {
        // Stops the usage job along with the tick loop.
        tickJob?.cancel()
        tickJob = null
        usageJob?.cancel()
        usageJob = null
    }

    /** Applies detected events; shells only take status changes. */
    internal fun handle(session: AgentSession, detected: List<AgentEvent>) {
        val events = if (session.agent.isShell()) {
            detected.filterIsInstance<AgentEvent.StatusChanged>()
        } else {
            detected
        }
        // With nothing left after filtering, no StatusChanged signal is emitted.
        if (events.isEmpty()) return
        events.forEach { event ->
            when (event) {
                is AgentEvent.StatusChanged -> {
                    val to = event.to
                    update(session) { it.copy(status = to, statusSince = System.currentTimeMillis()) }
                }

                is AgentEvent.PermissionRequested -> {
                    // Without a tool in the event, the invocation is read from the screen tail.
                    val fromScreen = if (event.tool == null) {
                        // A null result leaves tool and argument null in the pending permission.
                        PermissionPromptPatterns.extractInvocation(session.emulator.tailText(64))
                    } else {
                        null
                    }
                    update(session) {
                        it.copy(
                            pendingPermission = PendingPermission(
                                event.tool ?: fromScreen?.first,
                                event.argument ?: fromScreen?.second,
                                null,
                                System.currentTimeMillis(),
                            ),
                        )
                    }
                    _events.tryEmit(Signal.PermissionRequested(session.agent))
                }

                is AgentEvent.Finished -> _events.tryEmit(
                    Signal.Finished(session.agent, event.asking),
                )
            }
        }
        // One StatusChanged signal per batch, sent after all its events are applied.
        _events.tryEmit(Signal.StatusChanged(session.agent))
    }

    /**
     * Installs the usage status line on the remote side, chaining the user's own status line read
     * from the current `settings.json`. Keeps the ids of the open non-shell agents plus [newAgentId].
     * Returns whether the install command succeeded.
     */
    private suspend fun installStatusLine(connection: SshConnection, newAgentId: String): Boolean {
        // The `|| true` makes a missing file yield empty output instead of a failure; an exec
        // failure gives null and no chain.
        val settings = runCatching {
            connection.exec("cat \"\$HOME\"/.claude/settings.json 2>/dev/null || true").stdout
        }.getOrNull()
        val chain = settings?.let { UsageStatusLine.chainFrom(it) }
        // Shell agents are left out of the kept ids.
        val keep = sessions.values.filter { !it.agent.isShell() }.map { it.agent.id } + newAgentId
        val result = runCatching {
            connection.exec(UsageStatusLine.installCommand(chain, keep))
        }.getOrNull()
        // A null result, from an exec that threw, also counts as not installed.
        if (result?.exitCode != 0) {
            AppLog.w("agent") { "usage status line not installed: ${result?.stderr?.trim() ?: "no result"}" }
            return false
        }
        AppLog.d("agent") { "usage status line installed" + if (chain != null) " (chaining the user's own)" else "" }
        return true
    }

    companion object
}

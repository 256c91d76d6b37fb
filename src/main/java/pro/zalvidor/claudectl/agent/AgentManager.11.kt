package pro.zalvidor.claudectl.agent

import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.ssh.SshConnection
import pro.zalvidor.claudectl.ssh.SshConnectionManager

/**
 * Runs agents, plain shells included, on the connected profile hosts.
 *
 * Keeps its own session map, separate from the host sessions.
 */
class AgentManager(
    /**
     * The shared app connections. Agents reuse the host SSH connections.
     */
    val connections: SshConnectionManager,

    /**
     * Whether the Main screen itself renders the Claude screen; handed to the
     * agent settings file.
     */
    private val mainScreenTuiProvider: () -> Boolean = { true },

    /**
     * Whether the app keeps the host machine from sleeping while an agent works.
     * Applies to home-PC hosts only.
     */
    private val keepHostAwakeProvider: () -> Boolean = { true },

    /**
     * The reason string handed to the host's sleep-inhibition lock, built from
     * the agent's name.
     */
    private val sleepInhibitReason: (agentName: String) -> String = { name ->
        "ClaudeCtl: agent \"$name\" is working"
    },
) {

    // Keyed by agent id; iteration follows insertion order.
    private val sessions = LinkedHashMap<String, AgentSession>()

    /**
     * Probes the host for a sleep-inhibition bus. Returns the bus path and the
     * lock reason, or null when the host should not or cannot be kept awake.
     */
    private suspend fun sleepInhibitor(
        connection: SshConnection,
        profile: Profile,
        agentName: String,
    ): Pair<String, String>? {
        // Both checks come before the probe, so hosts that are not home PCs, or a disabled
        // setting, never get an exec.
        if (!keepHostAwakeProvider() || !profile.isHomePc) return null
        // A failed exec counts the same as a host with no bus: the agent starts without the lock.
        val probed = runCatching { connection.exec(SleepInhibitor.PROBE) }.getOrNull()
        val busPath = probed?.stdout?.let { SleepInhibitor.busPath(it) }
        if (busPath == null) {
            AppLog.d("agent") { "host cannot inhibit sleep; the agent starts without it" }
            return null
        }
        AppLog.d("agent") { "sleep inhibited through $busPath while \"$agentName\" works" }
        return busPath to sleepInhibitReason(agentName)
    }

    /** Writes the agent settings file on the host; true when it was written. */
    private suspend fun writeSettingsFile(connection: SshConnection, statusLine: Boolean): Boolean {
        // No JSON means no file is written and the agent starts without --settings.
        val json = AgentSettingsFile.json(statusLine, mainScreenTuiProvider()) ?: return false
        val result = runCatching { connection.exec(AgentSettingsFile.writeCommand(json)) }.getOrNull()
        // A thrown exec and a non-zero exit both count as not written.
        val written = result != null && result.exitCode == 0
        if (!written) {
            AppLog.w("agent") { "settings file not written; starting without --settings" }
        }
        return written
    }

    /**
     * Removes the usage data on every usable host. Only when all hosts succeed
     * is the agents' usage reset; false when there was no host or one failed.
     */
    suspend fun clearUsageData(): Boolean {
        val targets = connections.status.value.usableIds.mapNotNull { id ->
            connectionOf(id)?.let { id to it }
        }
        // With no usable connected host, the usage data stays as it is.
        if (targets.isEmpty()) return false
        // all stops at the first host that fails, so later hosts are not tried and no agent's
        // usage is reset.
        val cleared = targets.all { (_, connection) ->
            val result = runCatching { connection.exec(UsageStatusLine.cleanupCommand()) }.getOrNull()
            result != null && result.exitCode == 0
        }
        if (cleared) {
            for (session in sessions.values) {
                session.agent = session.agent.copy(usage = null)
            }
            publishAgents()
        }
        return cleared
    }

    /**
     * Reads the usage snapshots of the non-shell agents (all of them, or only
     * the visible ones), one command per host.
     */
    private suspend fun pollUsage(all: Boolean) {
        val wanted = sessions.values
            .filter { (all || it.visible) && !it.agent.isShell }
            .map { it.agent }
        if (wanted.isEmpty()) return
        var changed = false
        for ((profileId, agents) in wanted.groupBy { it.profileId }) {
            val connection = connectionOf(profileId) ?: continue
            // A null command means this host has nothing to read, so it is skipped.
            val command = UsageStatusLine.readCommand(agents.map { it.id }) ?: continue
            val result = runCatching { connection.exec(command) }.getOrNull()
            // A host whose command throws or exits non-zero is skipped, and its agents keep their
            // previous usage snapshot.
            val stdout = result?.takeIf { it.exitCode == 0 }?.stdout ?: continue
            for ((agentId, snapshot) in UsageStatusLine.parseBatch(stdout)) {
                sessions[agentId]?.let { it.agent = it.agent.copy(usage = snapshot) }
                changed = true
            }
        }
        if (changed) publishAgents()
    }

    companion object
}

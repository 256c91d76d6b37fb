package pro.zalvidor.claudectl.agent

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AgentManager {

    private val mutex = Mutex()

    private val sessions = LinkedHashMap<String, AgentSession>()

    suspend fun stopGracefully(agentId: String): StopOutcome {
        val session = sessions[agentId] ?: return StopOutcome.GONE
        // A session that holds no agent is reported as GONE, the same as an unknown id.
        val agent = session.agent ?: return StopOutcome.GONE
        // The single-agent stop reuses the batch path, and an id missing from its result counts as
        // GONE.
        return stopGracefully(listOf(agent))[agentId] ?: StopOutcome.GONE
    }

    /**
     * Gracefully stops every agent of [profileId]. The agents are collected under [mutex];
     * the stop itself runs after the lock is released.
     */
    suspend fun stopSessions(profileId: String): Map<String, StopOutcome> {
        val agents = mutex.withLock { agentsOf(profileId) }
        return stopGracefully(agents)
    }

    private suspend fun stopGracefully(targets: List<Agent>): Map<String, StopOutcome> =
        if (targets.isEmpty()) {
            // With no agents there is no profile to stop, so the result is an empty map.
            emptyMap()
        } else {
            targets
                .groupBy { it.profileId }
                .entries
                .fold(emptyMap()) { acc, (profileId, group) ->
                    // Profiles are stopped one after another; the outcomes are merged by agent id.
                    acc + (stopGracefullyOn(profileId, group))
                }
        }

}

package pro.zalvidor.claudectl.ui

import pro.zalvidor.claudectl.agent.Agent

/**
 * The agents under one host, ordered by status rank, with names breaking the ties inside one
 * status.
 */
object AgentDashboard {
    /**
     * Keeps only this profile's agents, shells included, unlike agentCount; lower rank sorts
     * first, and names break ties.
     */
    fun agentsOf(profileId: String, agents: List<Agent>): List<Agent> =
        agents.filter { it.profileId == profileId }
            .sortedWith(compareBy({ it.status.rank }, { it.name }))

    /** How many agents this host is running; shells don't count. */
    fun agentCount(profileId: String, agents: List<Agent>): Int =
        agents.count { it.profileId == profileId && !it.isShell }
}

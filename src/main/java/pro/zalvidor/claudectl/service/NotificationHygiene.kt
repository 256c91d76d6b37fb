package pro.zalvidor.claudectl.service

import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.agent.AgentStatus

/**
 * Pure rules for cleaning up system notifications when the agent set changes between two
 * snapshots. Kept free of Android types so the decisions are unit-testable.
 */
internal object NotificationHygiene {
    data class Withdrawal(val kind: NotificationKind, val agentId: String?)

    /**
     * Withdrawals to apply after [current] replaces [previous].
     *  - An agent that disappeared takes all its notifications with it.
     *  - A permission request that is no longer pending withdraws its permission notification.
     *  - An agent that enters RUNNING/STARTING from another status withdraws its earlier
     *    finished/error notifications.
     * SERVICE is never touched per entity.
     */
    fun stale(previous: Map<String, Agent>, current: List<Agent>): List<Withdrawal> = buildList {
        val currentIds = current.mapTo(mutableSetOf()) { it.id }
        /**
         * Agents gone from the snapshot lose every kind except SERVICE, so a newly added kind is
         * covered here without further changes.
         */
        for (id in previous.keys - currentIds) {
            NotificationKind.entries.filter { it != NotificationKind.SERVICE }
                .forEach { add(Withdrawal(it, id)) }
        }
        for (agent in current) {
            val before = previous[agent.id]
            // A new agent (no previous entry) never triggers this, since no permission
            // notification could have been shown for it.
            if (agent.pendingPermission == null && before?.pendingPermission != null) {
                add(Withdrawal(NotificationKind.PERMISSION_REQUEST, agent.id))
            }
            val nowActive = agent.status == AgentStatus.RUNNING || agent.status == AgentStatus.STARTING
            // Fires on any change into an active status, including STARTING to RUNNING and a new
            // agent's first snapshot. A snapshot that repeats the same active status withdraws
            // nothing.
            if (nowActive && before?.status != agent.status) {
                add(Withdrawal(NotificationKind.AGENT_FINISHED, agent.id))
                add(Withdrawal(NotificationKind.ERROR, agent.id))
            }
        }
    }
}

/*
 * Sealed set of agent events, so a `when` over them can list every case without an `else`.
 */
package pro.zalvidor.claudectl.agent

sealed interface AgentEvent {
    data class StatusChanged(
        val from: AgentStatus,
        val to: AgentStatus,
    ) : AgentEvent

    data class Finished(
        val asking: Boolean,
    ) : AgentEvent

    /**
     * Either tool or argument may be null.
     */
    data class PermissionRequested(
        val tool: String?,
        val argument: String?,
    ) : AgentEvent
}

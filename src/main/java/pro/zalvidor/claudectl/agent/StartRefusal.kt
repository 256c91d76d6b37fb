package pro.zalvidor.claudectl.agent

/** Why starting an agent was refused. */
sealed interface StartRefusal {

    /** [running] agents are already started, which is at [limit]. */
    data class LimitReached(val running: Int, val limit: Int) : StartRefusal

    /** The named folder is absent from the host. */
    data class MissingDirectory(val path: String) : StartRefusal

    /** The named folder overlaps [otherPath], used by the agent [otherAgentName]. */
    data class DirectoryOverlap(val otherAgentName: String, val otherPath: String) : StartRefusal

    /** The agent is already running. */
    data object AlreadyRunning : StartRefusal

    /** No connection is open, so there is nowhere to start. */
    data object NotConnected : StartRefusal
}

package pro.zalvidor.claudectl.agent

enum class AgentStatus {
    STARTING,
    RUNNING,
    IDLE,

    /** Claude has raised a permission prompt and is waiting for a decision */
    AWAITING_PERMISSION,
    ERROR,
    ;

    /** Attention-first ordering: blocked agents first, idle last. */
    val rank: Int
        get() =
            when (this) {
                // Lower rank sorts first; ERROR shares 0 with permission prompts, since both need
                // the user.
                AWAITING_PERMISSION, ERROR -> 0
                RUNNING, STARTING -> 1
                IDLE -> 2
            }
}

package pro.zalvidor.claudectl.agent

/**
 * A pending permission request: the tool and its argument when known, the pattern that
 * blocked it when one did, and the time [at] which it was recorded.
 */
public data class PendingPermission(
    val tool: String?, val argument: String?, val blockedByPattern: String?, val at: Long,
)

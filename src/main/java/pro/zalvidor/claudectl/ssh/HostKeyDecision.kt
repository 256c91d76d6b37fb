package pro.zalvidor.claudectl.ssh

/** trust decision for a presented host key. */
sealed interface HostKeyDecision {
    /** no key pinned for this host yet. */
    data class Unknown(val fingerprint: String) : HostKeyDecision

    /** presented key matches the pinned one. */
    data object Trusted : HostKeyDecision

    /** pinned fingerprint differs from the presented one. */
    data class Changed(
        val stored: String,
        val presented: String,
    ) : HostKeyDecision
}

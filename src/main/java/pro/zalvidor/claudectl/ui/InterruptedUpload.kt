package pro.zalvidor.claudectl.ui

/**
 * An upload that did not complete: the original [pending] request, how many bytes were
 * [transferred] before it stopped, and the [error] that stopped it.
 */
data class InterruptedUpload(
    val pending: PendingUpload,
    val transferred: Long,
    val error: String,
)

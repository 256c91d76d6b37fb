package pro.zalvidor.claudectl.ssh

/** thrown when a connection is refused by the host-key trust decision. */
class HostKeyException(
    val decision: HostKeyDecision,
    val hostPort: String,
    val keyType: String,
    val base64Key: String,
) : Exception("host key ${decision::class.simpleName} for $hostPort")

package pro.zalvidor.claudectl.domain

/**
 * One trusted SSH host key for [hostPort], identified by its key type and
 * SHA-256 fingerprint.
 */
data class KnownHost(
    val id: String,
    val hostPort: String,
    val keyType: String,
    val fingerprintSha256: String,
    val addedAt: Long,
)

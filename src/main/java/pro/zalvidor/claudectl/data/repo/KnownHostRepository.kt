package pro.zalvidor.claudectl.data.repo

import android.util.Base64
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import pro.zalvidor.claudectl.data.db.KnownHostDao
import pro.zalvidor.claudectl.data.db.KnownHostEntity
import pro.zalvidor.claudectl.domain.KnownHost
import pro.zalvidor.claudectl.ssh.HostKeyDecision

/**
 * Hosts are stored under normalise(hostPort), so every lookup and delete here normalises first to
 * hit the same rows.
 */
class KnownHostRepository(private val dao: KnownHostDao) {

    fun observeAll(): Flow<List<KnownHost>> =
        dao.observeAll().map { rows -> rows.map { it.toDomain() } }

    /**
     * Decide how SSH should treat the presented host key.
     *
     * Matching is performed on the full `(keyType, base64Key)` tuple.
     * - No stored rows for this host          -> [HostKeyDecision.Unknown]
     * - Exact `(keyType, base64Key)` match    -> [HostKeyDecision.Trusted]
     * - Stored under a different keyType only -> [HostKeyDecision.Unknown]
     * - Different `base64Key` for same type   -> [HostKeyDecision.Changed]
     */
    suspend fun verify(
        hostPort: String,
        keyType: String,
        base64Key: String,
    ): HostKeyDecision {
        // For example, " Host:22 " and "host:22" both become "host:22" and match the same rows.
        val normalised = normalise(hostPort)
        val existing = dao.forHost(normalised)
        // The key type is compared ignoring case, but the key itself must match exactly.
        val sameType = existing.filter { it.keyType.equals(keyType, ignoreCase = true) }

        return when {
            // Check this first. A host with no rows at all is Unknown, not Changed.
            existing.isEmpty() -> HostKeyDecision.Unknown(fingerprint(base64Key))

            sameType.any { it.base64Key == base64Key } -> HostKeyDecision.Trusted

            // A host known only under other key types is Unknown rather than Changed, so adding a
            // new key type needs no mismatch warning.
            sameType.isEmpty() -> HostKeyDecision.Unknown(fingerprint(base64Key))

            else -> HostKeyDecision.Changed(
                sameType.first().fingerprintSha256,
                fingerprint(base64Key),
            )
        }
    }

    /**
     * Persist a trust decision as a fresh [KnownHostEntity] with a new random id.
     */
    suspend fun accept(hostPort: String, keyType: String, base64Key: String) {
        // Each call writes a row with a fresh random id. A host can hold several rows, and verify
        // trusts any same-type row whose key matches.
        dao.upsert(
            KnownHostEntity(
                id = UUID.randomUUID().toString(),
                hostPort = normalise(hostPort),
                keyType = keyType,
                base64Key = base64Key,
                fingerprintSha256 = fingerprint(base64Key),
                addedAt = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun remove(id: String) {
        dao.deleteById(id)
    }

    suspend fun removeHost(hostPort: String) {
        dao.deleteForHost(normalise(hostPort))
    }

    suspend fun all(): List<KnownHost> = dao.all().map { it.toDomain() }

    companion object {
        fun normalise(hostPort: String): String =
            hostPort.trim().lowercase(Locale.ROOT)

        /**
         * Base64.decode throws IllegalArgumentException on malformed input.
         */
        fun fingerprint(base64Key: String): String {
            // The user sees the SHA-256 of the decoded raw key blob.
            val raw = Base64.decode(base64Key, Base64.DEFAULT)
            // "SHA256:" + base64 without padding.
            val digest = MessageDigest.getInstance("SHA-256").digest(raw)
            // A 32-byte digest gives 43 characters with no trailing '=' and no line breaks.
            val nopad = Base64.encodeToString(digest, Base64.NO_PADDING or Base64.NO_WRAP)
            return "SHA256:$nopad"
        }
    }
}

/**
 * The raw key is not carried over. The domain model sees only its fingerprint.
 */
internal fun KnownHostEntity.toDomain() = KnownHost(
    id = id,
    hostPort = hostPort,
    keyType = keyType,
    fingerprintSha256 = fingerprintSha256,
    addedAt = addedAt,
)

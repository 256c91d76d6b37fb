package pro.zalvidor.claudectl.ssh

import android.util.Base64
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.UserInfo
import java.security.MessageDigest
import pro.zalvidor.claudectl.data.db.KnownHostEntity

/**
 * In-memory [HostKeyRepository] for a single host:port.
 *
 * Trust is pre-seeded via `snapshot` (entries from the app DB; only those for [hostPort] are kept).
 * [check] classifies every offered key: a matching stored key of the same type is trusted, a type
 * with no stored key is unknown, and a type whose stored key differs is reported as changed.
 * [add] and [remove] are inert: nothing is persisted here.
 */
class AppHostKeyRepository(
    private val hostPort: String,
    snapshot: List<KnownHostEntity>,
) : HostKeyRepository {

    /**
     * Entries for other targets are dropped here, so check and getHostKey only ever see this
     * host:port.
     */
    private val trusted = snapshot.filter { it.hostPort.equals(hostPort, ignoreCase = true) }

    @Volatile
    var lastDecision: HostKeyDecision? = null
        private set

    @Volatile
    var lastPresented: PresentedKey? = null
        private set

    data class PresentedKey(val keyType: String, val base64Key: String, val fingerprint: String)

    override fun check(host: String?, key: ByteArray?): Int {
        /**
         * A missing key is reported as not included, the same as an unknown key, never as OK.
         */
        if (key == null) return HostKeyRepository.NOT_INCLUDED
        val keyType = keyTypeOf(key) ?: "unknown"
        val b64 = Base64.encodeToString(key, Base64.NO_WRAP)
        val fingerprint = fingerprintOf(key)
        /**
         * This is recorded for every offered key, including those whose type cannot be parsed
         * ("unknown"), before any decision is made.
         */
        lastPresented = PresentedKey(keyType, b64, fingerprint)

        /**
         * Keys are compared only within the same type. A host that offers a type with no stored
         * entry is Unknown, not Changed, even when other types are stored.
         */
        val sameType = trusted.filter { it.keyType.equals(keyType, ignoreCase = true) }
        /**
         * When a type is Changed, the first stored entry of that type supplies the old
         * fingerprint.
         */
        val decision = when {
            sameType.any { it.base64Key == b64 } -> HostKeyDecision.Trusted
            sameType.isEmpty() -> HostKeyDecision.Unknown(fingerprint)
            else -> HostKeyDecision.Changed(sameType.first().fingerprintSha256, fingerprint)
        }
        lastDecision = decision
        return when (decision) {
            HostKeyDecision.Trusted -> HostKeyRepository.OK
            is HostKeyDecision.Unknown -> HostKeyRepository.NOT_INCLUDED
            is HostKeyDecision.Changed -> HostKeyRepository.CHANGED
        }
    }

    /** Not implemented: trust is pinned via the app DB instead. */
    override fun add(hostkey: HostKey?, ui: UserInfo?) = Unit

    /** Not implemented (nothing is persisted here). */
    override fun remove(host: String?, type: String?) = Unit
    override fun remove(host: String?, type: String?, key: ByteArray?) = Unit

    override fun getKnownHostsRepositoryID(): String = "claudectl:$hostPort"

    override fun getHostKey(): Array<HostKey> = getHostKey(hostPort, null)

    override fun getHostKey(host: String?, type: String?): Array<HostKey> =
        trusted
            .filter { type == null || it.keyType.equals(type, ignoreCase = true) }
            .mapNotNull {
                // An entry whose base64 fails to decode, or that HostKey rejects, is skipped
                // rather than failing the whole lookup.
                runCatching {
                    HostKey(it.hostPort, Base64.decode(it.base64Key, Base64.DEFAULT))
                }.getOrNull()
            }
            .toTypedArray()

    companion object {
        /** Canonical `host:port` key for a target, matching [KnownHostEntity.hostPort]. */
        fun hostPortOf(host: String, port: Int): String = "${host.trim().lowercase()}:$port"

        /** Reads the SSH wire host-key type name from the blob's leading length-prefixed string. */
        fun keyTypeOf(blob: ByteArray): String? {
            if (blob.size < 4) return null
            var len = 0
            // The length is a big-endian uint32. For example, 00 00 00 0B gives 11, the length of
            // "ssh-ed25519".
            len = len or ((blob[0].toInt() and 0xFF) shl 24)
            len = len or ((blob[1].toInt() and 0xFF) shl 16)
            len = len or ((blob[2].toInt() and 0xFF) shl 8)
            len = len or (blob[3].toInt() and 0xFF)
            // A set high bit makes len negative, which the <= 0 check catches. A length above 64
            // or past the blob end gives null.
            if (len <= 0 || len > 64 || blob.size < 4 + len) return null
            return String(blob, 4, len, Charsets.US_ASCII)
        }

        /** `SHA256:<base64 without padding>` of the key blob. */
        fun fingerprintOf(blob: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(blob)
            // A 32-byte digest gives 43 base64 characters once the single '=' pad is dropped.
            val b64 = Base64.encodeToString(digest, Base64.NO_PADDING or Base64.NO_WRAP)
            return "SHA256:$b64"
        }
    }
}

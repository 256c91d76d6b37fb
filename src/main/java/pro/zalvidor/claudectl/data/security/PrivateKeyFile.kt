package pro.zalvidor.claudectl.data.security

import java.util.Base64

import kotlin.text.Charsets

/**
 * Checks that a user-picked file holds a private SSH key.
 */
object PrivateKeyFile {
    /** Anything larger than this is not treated as a key. */
    const val MAX_BYTES = 64 * 1024

    sealed interface Result {
        /** [pem] is normalized to LF line endings with a single trailing newline. */
        data class Loaded(val pem: String, val keyType: String) : Result

        /** `ssh-ed25519 AAAA…` — a public half, which authenticates nothing. */
        data object PublicKey : Result

        /** PuTTY's own format. */
        data object PuttyKey : Result

        /** No OpenSSH/PEM private key block in the file. */
        data object NotAKey : Result

        /** Bigger than [MAX_BYTES]. */
        data object TooLarge : Result

        /** The provider did not hand the file back. */
        data object Unreadable : Result
    }

    /**
     * Accepts a `-----BEGIN ... PRIVATE KEY-----` block with a matching END
     * marker: OpenSSH (`BEGIN OPENSSH PRIVATE KEY`) and the PEM layouts
     * (`RSA`, `EC`, `DSA`, `PRIVATE KEY`).
     */
    fun parse(bytes: ByteArray): Result {
        // Exactly MAX_BYTES is still accepted. The picker reads one byte more, so a bigger file
        // reaches here as MAX_BYTES + 1 and is rejected.
        if (bytes.size > MAX_BYTES) return Result.TooLarge
        // A real key file is text; NUL only shows up in a binary mix-up.
        if (bytes.any { it == 0.toByte() }) return Result.NotAKey
        val text = bytes.toString(Charsets.UTF_8).trim()
        if (text.isEmpty()) return Result.NotAKey
        // Public-key prefixes are checked before any BEGIN search, so a file that opens with a
        // public line is always reported as PublicKey.
        if (text.startsWith("ssh-") || text.startsWith("ecdsa-sha2-") || text.startsWith("sk-")) {
            return Result.PublicKey
        }
        if (text.startsWith("PuTTY-User-Key-File")) return Result.PuttyKey
        val begin = text.indexOf(BEGIN)
        if (begin < 0) return Result.NotAKey
        val headerEnd = text.indexOf(DASHES, begin + BEGIN.length)
        if (headerEnd < 0) return Result.NotAKey
        // The slice keeps the closing dashes, e.g. "RSA PRIVATE KEY-----", so the suffix check
        // below matches only a full header.
        val header = text.substring(begin + BEGIN.length, headerEnd + DASHES.length)
        if (!header.endsWith(PRIVATE_KEY_SUFFIX)) return Result.NotAKey
        if (!text.contains("-----END ")) return Result.NotAKey

        // CRLF is replaced before lone CR. In the other order each CRLF would become two newlines.
        val pem = text.substring(begin).replace("\r\n", "\n").replace('\r', '\n')
        // The text was trimmed, so adding one "\n" leaves exactly one trailing newline.
        return Result.Loaded(pem = pem + "\n", keyType = keyTypeOf(header, pem))
    }

    /** A short label for the key type, derived from the PEM header. */
    fun keyTypeOf(header: String, body: String): String = when {
        // Headers such as "PRIVATE KEY-----" or "ENCRYPTED PRIVATE KEY-----" match no prefix here
        // and fall through to "key".
        header.startsWith("OPENSSH") -> opensshAlgorithm(body)
        header.startsWith("RSA") -> "RSA"
        header.startsWith("EC") -> "ECDSA"
        header.startsWith("DSA") -> "DSA"
        else -> "key"
    }

    /** The key type name is stored unencrypted inside the OpenSSH key blob. */
    private fun opensshAlgorithm(body: String): String {
        val raw =
            body.lineSequence()
                .filterNot { it.startsWith(DASHES) }
                .joinToString("")
        // The MIME decoder skips line breaks and other non-alphabet characters. A body that still
        // fails to decode gives the generic "OpenSSH" label.
        val blob = runCatching { Base64.getMimeDecoder().decode(raw) }.getOrNull() ?: return "OpenSSH"
        // ISO_8859_1 maps each byte to one char, so ASCII names are found at any offset without
        // decoding errors.
        val probe = blob.toString(Charsets.ISO_8859_1)
        return when {
            "ssh-ed25519" in probe -> "ed25519"
            "ecdsa-sha2-nistp" in probe -> "ECDSA"
            "ssh-rsa" in probe -> "RSA"
            "ssh-dss" in probe -> "DSA"
            else -> "OpenSSH"
        }
    }

    private const val BEGIN = "-----BEGIN "
    private const val DASHES = "-----"
    private const val PRIVATE_KEY_SUFFIX = "PRIVATE KEY-----"
}

package pro.zalvidor.claudectl.data.security

import kotlin.text.Charsets

/**
 * A secret held in process memory, and the only shape a password or a key may
 * take once it leaves the screen.
 *
 * [CharArray], never [String]: an immutable string cannot be overwritten and
 * stays in memory until it is collected. An array can be zeroed.
 */
class Secret(private val chars: CharArray) : AutoCloseable {
    val length: Int get() = chars.size

    /** Borrowed for exactly one use; the caller must not keep the reference. */
    fun asCharArray(): CharArray = chars

    /**
     * The returned bytes are a separate array. close() does not reach them, so the caller must
     * zero them.
     */
    fun asByteArray(): ByteArray = String(chars).toByteArray(Charsets.UTF_8)

    /**
     * Runs [block] and zeroes the secret whether it returns or throws.
     */
    inline fun <R> use(block: (CharArray) -> R): R =
        try {
            // The array is zeroed when this returns, so block must not let it escape.
            block(asCharArray())
        } finally {
            close()
        }

    /** Overwrites the buffer. Every later read yields zeros, not the secret. */
    override fun close() {
        chars.fill(WIPE_CHAR)
    }

    /** Never prints, so a secret cannot reach a log through interpolation. */
    override fun toString(): String = "Secret(**)"

    /**
     * Identity equality, so comparing or hashing never reads the secret's contents.
     */
    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)

    companion object {
        /** The value written over the buffer on [close]. */
        const val WIPE_CHAR = '\u0000'

        // Only the char copy can be wiped. The String passed in stays as it is.
        fun of(value: String): Secret = Secret(value.toCharArray())
    }
}

package pro.zalvidor.claudectl.screen

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

/**
 * VNC security type 2 ("VncAuth") challenge/response.
 *
 * DES in the unusual VNC way: each of the (up to) 8 password bytes is
 * reversed bit-by-bit to form the DES key, the password is NUL-padded or
 * truncated to 8 bytes, then the 16-byte challenge is DES-ECB-encrypted
 * with two independent blocks.
 */
object VncAuth {

    const val CHALLENGE_SIZE = 16

    /**
     * @return the 16-byte response to a server [challenge]. Key material
     * is wiped before return; callers own wiping [password] and
     * [challenge].
     */
    fun response(password: CharArray, challenge: ByteArray): ByteArray {
        require(challenge.size == CHALLENGE_SIZE) { "challenge must be 16 bytes" }
        val key = ByteArray(8) // NUL-padded; excess password bytes dropped
        val n = min(8, password.size)
        // Only the low byte of each char is used, so chars above 0xFF lose their high bits.
        for (i in 0 until n) key[i] = mirror(password[i].code.toByte())
        return try {
            val cipher = Cipher.getInstance("DES/ECB/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "DES"))
            // NoPadding needs a multiple of 8 bytes, which the size check guarantees. ECB encrypts
            // the two 8-byte halves independently.
            cipher.doFinal(challenge)
        } finally {
            // Runs even if the cipher throws.
            key.fill(0)
        }
    }

    /** Byte-wise bit reversal: b0b1…b7 → b7b6…b0 (VNC's DES quirk). */
    private fun mirror(b: Byte): Byte {
        // Masking avoids sign extension. For example, 0x01 becomes 0x80.
        var v = b.toInt() and 0xff
        var r = 0
        repeat(8) {
            r = (r shl 1) or (v and 1)
            v = v shr 1
        }
        return r.toByte()
    }
}

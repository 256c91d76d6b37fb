package pro.zalvidor.claudectl.data.security

/**
 * A sealed secret as stored: the GCM [iv], the [ciphertext] with its tag, and whether it was
 * sealed under the key that needs user authentication ([authBound]).
 */
class EncryptedSecret(
    val iv: ByteArray,
    val ciphertext: ByteArray,
    val authBound: Boolean,
)

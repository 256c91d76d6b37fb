package pro.zalvidor.claudectl.data.security

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

import kotlin.text.Charsets

/**
 * AES-GCM envelope encryption for secrets.
 *
 * The vault hands out the *cipher* rather than the key material: the caller
 * initializes it, goes through whatever the key demands (a biometric prompt
 * for an auth-bound key), and only then seals or opens.
 *
 * The key is injected through [SecretKeyProvider] rather than looked up by
 * alias here.
 */
class SecretVault(private val keys: SecretKeyProvider) {
    /**
     * A cipher ready to seal under the key of the requested sensitivity.
     */
    fun encryptCipher(authBound: Boolean): Cipher {
        // Every call gets its own Cipher, so two seal or open operations never share state.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so init picks one, and seal reads it back through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, keys.keyFor(authBound))
        return cipher
    }

    /** A cipher for opening [secret], using the IV stored with it. */
    fun decryptCipher(secret: EncryptedSecret): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The tag length must match the one used when sealing. The IV is the one saved with the
        // secret.
        cipher.init(
            Cipher.DECRYPT_MODE,
            keys.keyFor(secret.authBound),
            GCMParameterSpec(TAG_BITS, secret.iv),
        )
        return cipher
    }

    /**
     * Seals [plain] with a cipher that has already been initialized and, for
     * the auth-bound path, already been authorized by the caller.
     */
    fun seal(
        cipher: Cipher,
        plain: CharArray,
        authBound: Boolean,
    ): EncryptedSecret {
        // Only the encoded form is zeroed — the caller owns [plain].
        val plainBytes = String(plain).toByteArray(Charsets.UTF_8)
        return try {
            // The IV is copied so the stored value does not share the cipher's array.
            EncryptedSecret(
                iv = cipher.iv.copyOf(),
                ciphertext = cipher.doFinal(plainBytes),
                authBound = authBound,
            )
        } finally {
            plainBytes.fill(0)
        }
    }

    /** Opens [secret]. [cipher] must be the one from [decryptCipher]. */
    fun open(
        cipher: Cipher,
        secret: EncryptedSecret,
    ): Secret {
        // If the ciphertext, IV or key differ from sealing, doFinal throws and no Secret is built.
        val plain = cipher.doFinal(secret.ciphertext)
        return try {
            Secret(String(plain, Charsets.UTF_8).toCharArray())
        } finally {
            // The decrypted bytes are zeroed once copied into the Secret.
            plain.fill(0)
        }
    }

    /** Convenience for the common case: seals under the key that is not auth-bound. */
    fun seal(plain: CharArray): EncryptedSecret = seal(encryptCipher(authBound = false), plain, authBound = false)

    /**
     * Opens a secret sealed without auth binding. An auth-bound secret is
     * refused here and must be opened with an authorized cipher.
     */
    fun open(secret: EncryptedSecret): Secret {
        // The flag is checked before decryptCipher, so the auth-bound key is never requested on
        // this path.
        require(!secret.authBound) {
            "auth-bound secret must be opened through BiometricGate"
        }
        return open(decryptCipher(secret), secret)
    }

    companion object {
        /**
         * 128 bits is the full GCM tag length.
         */
        const val TRANSFORMATION = "AES/GCM/NoPadding"

        /** GCM authentication tag length in bits. */
        const val TAG_BITS = 128
    }
}

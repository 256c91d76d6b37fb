package pro.zalvidor.claudectl.data.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * The wrapping keys, kept in the Android Keystore and created there on first use: two AES-256
 * GCM keys that never leave it. The auth-bound one needs user authentication for every use, so
 * its cipher must be authorised through [BiometricGate] before it seals or opens.
 */
class AndroidKeystoreKeyProvider : SecretKeyProvider {
    @Synchronized
    override fun keyFor(authBound: Boolean): SecretKey {
        val alias = if (authBound) ALIAS_AUTH_BOUND else ALIAS_PLAIN
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(KEY_BITS)
            .setUserAuthenticationRequired(authBound)
            .build()
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(spec)
        return generator.generateKey()
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val ALIAS_PLAIN = "claudectl_secrets"
        const val ALIAS_AUTH_BOUND = "claudectl_secrets_auth"
        const val KEY_BITS = 256
    }
}

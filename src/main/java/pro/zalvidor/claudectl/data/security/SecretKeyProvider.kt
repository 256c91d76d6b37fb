package pro.zalvidor.claudectl.data.security

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException

import javax.crypto.SecretKey

/**
 * Supplies the wrapping keys by purpose rather than by alias, so the vault
 * never spells out the string a key lives under.
 */
interface SecretKeyProvider {
    /** [authBound] selects the key that requires user authentication. */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
    )
    /**
     * decryptCipher passes the flag stored with the secret. The same flag must keep yielding the
     * same key, or opening fails the GCM tag check.
     */
    fun keyFor(authBound: Boolean): SecretKey
}

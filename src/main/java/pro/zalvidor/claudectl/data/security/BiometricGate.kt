package pro.zalvidor.claudectl.data.security

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The biometric prompt. With a [Cipher] of the auth-bound key it authorises that cipher for one
 * seal or open (a CryptoObject); without one it only confirms that the user is present.
 */
class BiometricGate(private val context: Context) {
    /** Whether a strong biometric is enrolled, so a prompt can succeed. */
    val isAvailable: Boolean
        get() = BiometricManager.from(context).canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    sealed interface Result {
        /** The user was recognised; a cipher passed in is now authorised. */
        data object Success : Result

        /** No strong biometric on this device; no prompt was shown. */
        data object Unavailable : Result

        /** Cancelled, locked out or otherwise ended without success. */
        data class Failed(val code: Int, val message: String) : Result
    }

    /**
     * Shows the prompt over [activity] and suspends until it ends. Must be called on the main
     * thread. A rejected finger leaves the prompt open for another try.
     */
    suspend fun authenticate(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        cancel: String,
        cipher: Cipher? = null,
    ): Result {
        if (!isAvailable) return Result.Unavailable
        return suspendCancellableCoroutine { cont ->
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    if (cont.isActive) cont.resume(Result.Success)
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    if (cont.isActive) cont.resume(Result.Failed(errorCode, errString.toString()))
                }
            }
            val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButtonText(cancel)
                .setAllowedAuthenticators(BIOMETRIC_STRONG)
                .build()
            if (cipher != null) prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher)) else prompt.authenticate(info)
            cont.invokeOnCancellation { prompt.cancelAuthentication() }
        }
    }
}

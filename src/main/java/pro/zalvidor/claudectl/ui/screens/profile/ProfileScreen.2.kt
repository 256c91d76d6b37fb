package pro.zalvidor.claudectl.ui.screens.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.foundation.layout.fillMaxWidth
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.data.security.PrivateKeyFile
import pro.zalvidor.claudectl.domain.AuthMethod
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.ui.theme.MonoText

@Composable
private fun Field(
    label: String,
    value: String,
    mono: Boolean = false,
    numeric: Boolean = false,
    secret: Boolean = false,
    onChange: (String) -> Unit,
) {
    Column {
        Label(label)
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = if (mono) MonoText.large else MaterialTheme.typography.bodyLarge,
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions =
                KeyboardOptions(
                    keyboardType =
                        when {
                            // Numeric takes precedence, so a field that is both numeric and secret
                            // gets the number keyboard while staying masked.
                            numeric -> KeyboardType.Number
                            secret -> KeyboardType.Password
                            else -> KeyboardType.Text
                        },
                ),
        )
    }
}

/**
 * This returns a string resource id; the `when` has no else branch, so each AuthMethod needs its
 * own label here.
 */
internal fun authMethodLabel(method: AuthMethod): Int =
    when (method) {
        AuthMethod.PASSWORD -> R.string.profile_auth_password
        AuthMethod.KEY -> R.string.profile_auth_key
        AuthMethod.KEY_PASSPHRASE -> R.string.profile_auth_key_passphrase
    }

@Composable
private fun keySummary(
    draft: Profile,
    pasted: String,
): String {
    val bits = draft.keyBits
    // The pasted text is parsed only when the draft has no stored key type, and the result is
    // remembered per pasted text, so recomposition doesn't re-parse it.
    val type = draft.keyType ?: remember(pasted) { detectKeyType(pasted) }
    return when {
        // The "none" label needs both no stored key and blank pasted text; a pasted key alone
        // still shows its detected type.
        !draft.hasKey && pasted.isBlank() -> stringResource(R.string.profile_key_none)
        bits != null -> stringResource(R.string.profile_key_stored, type, bits)
        else -> stringResource(R.string.profile_key_stored_nobits, type)
    }
}

// Falls back to a generic label when the key can't be parsed or has no type.
private fun detectKeyType(pem: String): String =
    when (
        val r =
            PrivateKeyFile.parse(pem.toByteArray(Charsets.UTF_8))
    ) {
        is PrivateKeyFile.Result.Loaded -> r.keyType ?: "key"
        else -> "key"
    }

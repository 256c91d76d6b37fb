package pro.zalvidor.claudectl.ui.screens.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.domain.ProfileValidation
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.theme.extendedColors

/**
 * Create or edit a connection profile. Leave the secret field blank to keep the saved secret,
 * type a new one to replace it. Everything persists through the view model; [onDone] fires after
 * a save lands.
 */
@Composable
fun ProfileScreen(
    viewModel: AppViewModel,
    profile: Profile?,
    onDone: () -> Unit,
) {
    // stringResource is composable, so the text is resolved here because the save callback cannot
    // call it.
    val savedText = stringResource(R.string.profile_saved)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    val profiles by viewModel.profiles.collectAsState()
    val selectedId by viewModel.selectedId.collectAsState()
    val workspaces by viewModel.workspaces.collectAsState()
    val diagnosis by viewModel.diagnosis.collectAsState()

    // remember has no key, so the draft keeps its first value even if a different profile is
    // passed later.
    val draft = remember { mutableStateOf(profile ?: Profile.empty()) }
    // Stays blank unless the user types; blank means the saved secret is kept.
    var secret by remember { mutableStateOf("") }
    var privateKey by remember { mutableStateOf("") }
    var showKeyField by remember { mutableStateOf(false) }
    var validation by remember { mutableStateOf(ProfileValidation("", "", "", "", "", emptySet())) }

    fun diagnose() {
        viewModel.diagnose(draft.value)
    }

    val keyFilePicker =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            val picked = uri ?: return@rememberLauncherForActivityResult
            scope.launch {
                // Read and check failures from error() and require land in onFailure and are
                // flashed.
                runCatching {
                    val text =
                        context.contentResolver.openInputStream(picked)
                            ?.bufferedReader()
                            ?.use { it.readText() }
                            ?: error("Could not read selected key file.")
                    // This check rejects a public key file.
                    require("OPENSSH PRIVATE KEY" in text) {
                        "Select the private key file, not the .pub file."
                    }
                    // The result is split on "/": a value like "rsa/4096" gives keyType "rsa" and
                    // keyBits 4096. Without a number after "/", keyBits becomes null.
                    val detected = detectKeyType(text)
                    privateKey = text
                    showKeyField = true
                    // Auto-fill editable text. This does not imply the host trusts the key.
                    draft.value =
                        draft.value.copy(
                            keyType = detected.substringBefore("/"),
                            keyBits = detected.substringAfter("/").toIntOrNull(),
                            keyComment = "imported",
                        )
                }.onFailure {
                    viewModel.flash(it.message ?: "Could not import key.")
                }
            }
        }

    // A saved secret or key counts toward validation, so editing a profile does not force
    // re-entry.
    fun saveDraft() {
        // Re-run validation on every save attempt.
        validation =
            ProfileValidation.of(
                name = draft.value.name,
                host = draft.value.host,
                port = draft.value.port,
                username = draft.value.username,
                agentLimit = draft.value.agentLimit,
                authMethod = draft.value.authMethod,
                hasKey = draft.value.hasKey || privateKey.isNotBlank(),
                hasSecret = draft.value.hasSecret || secret.isNotBlank(),
            )
        if (!validation.isValid) return
        viewModel.saveProfile(
            profile = draft.value,
            secret = secret.ifBlank { null }?.toCharArray(),
            keySecret = privateKey.ifBlank { null }?.toCharArray(),
            keyMetadata =
                Triple(
                    draft.value.keyType ?: privateKey.takeIf(String::isNotBlank)?.let(::detectKeyType),
                    draft.value.keyBits,
                    draft.value.keyComment,
                ),
        ) {
            viewModel.flash(savedText)
            onDone()
        }
    }
}

@Composable
private fun Label(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelMedium,
        color = extendedColors.muted,
    )
}

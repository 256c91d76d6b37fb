/*
 * Edits one connection profile as a local draft, copied from the selected profile or from a new
 * template, and writes it back only when Save passes validation. The view model supplies the
 * profile list, the selection, the workspaces and the host probe result as lifecycle-aware flows,
 * and it receives the draft, the typed secret and the pasted key on save. A document-picker
 * launcher imports a key file and puts either its metadata on the draft or an error message into
 * the paste area. Private helpers draw the labelled text fields and the one-line key summary, and
 * `authMethodLabel` maps each auth method to its label.
 */
package pro.zalvidor.claudectl.ui.screens.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.data.security.PrivateKeyPicker
import pro.zalvidor.claudectl.domain.AccessMethod
import pro.zalvidor.claudectl.domain.AuthMethod
import pro.zalvidor.claudectl.domain.HostType
import pro.zalvidor.claudectl.domain.ProfileValidation
import pro.zalvidor.claudectl.ssh.HostProbe
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.levelShortLabel
import pro.zalvidor.claudectl.ui.probeAdviceLabel
import pro.zalvidor.claudectl.ui.probeVerdictLabel
import pro.zalvidor.claudectl.ui.common.Mono
import pro.zalvidor.claudectl.ui.common.NocturneCard
import pro.zalvidor.claudectl.ui.common.SegmentedRow
import pro.zalvidor.claudectl.ui.common.ToggleRow
import pro.zalvidor.claudectl.ui.theme.MonoText
import pro.zalvidor.claudectl.ui.theme.extendedColors
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import pro.zalvidor.claudectl.data.security.PrivateKeyFile
import pro.zalvidor.claudectl.domain.Profile

/**
 * Create or edit a connection profile. Leave the secret field blank to keep the saved secret,
 * type a new one to replace it. Everything persists through the view model; [onDone] fires after
 * a save lands.
 */
@Composable
fun ProfileScreen(
    viewModel: AppViewModel,
    onDone: () -> Unit,
    onOpenAutoApprove: () -> Unit,
    onBrowseForWorkspace: () -> Unit,
    onOpenHomePcSetup: () -> Unit = {},
) {
    // Each collected flow triggers recomposition on change and stops collecting while the
    // lifecycle is below STARTED.
    val profiles by viewModel.profiles.collectAsStateWithLifecycle()
    val selectedId by viewModel.selectedProfileId.collectAsStateWithLifecycle()
    val workspaces by viewModel.workspaces.collectAsStateWithLifecycle()
    val diagnosis by viewModel.diagnosis.collectAsStateWithLifecycle()
    // Null when nothing is selected or the selected id is not in the list; the form then edits a
    // fresh template instead.
    val existing = profiles.find { it.id == selectedId }
    // Keyed on the id only, so picking another profile rebuilds the draft, but a list update that
    // keeps the same id leaves the user's unsaved edits alone.
    var draft by remember(existing?.id) { mutableStateOf(existing ?: viewModel.newProfileTemplate()) }
    // Secrets always start blank for each profile id and are never filled from the stored profile.
    var password by remember(existing?.id) { mutableStateOf("") }
    var privateKey by remember(existing?.id) { mutableStateOf("") }
    // Also keyed on the profile id, so the paste area closes when the profile changes.
    var manualKeyEntry by remember(existing?.id) { mutableStateOf(false) }
    // Starts with an empty error map and is replaced only by the result of a save attempt.
    var validation by remember { mutableStateOf(ProfileValidation(emptyMap())) }
    // Both strings are resolved here because `stringResource` is composable and cannot be called
    // inside the Save click handler.
    val invalidLabel = stringResource(R.string.profile_invalid)
    val saved = stringResource(R.string.profile_saved)
    // Passed to `importPrivateKey` so the view model can open the picked URI.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // OpenDocument hands back null when the user cancels the picker, and nothing changes then.
    val pickKeyFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The import suspends, so it runs in the composition's scope and is cancelled if the
        // screen leaves composition.
        scope.launch {
            viewModel.importPrivateKey(context, uri)
                .onSuccess { imported ->
                    privateKey = ""
                    manualKeyEntry = false
                    // Сохраняем описание импортированного ключа на профиль.
                    draft = draft.copy(
                        keyComment = imported.comment,
                        keyType = imported.keyType.takeIf(String::isNotBlank) ?: draft.keyType,
                    )
                }
                .onFailure { error ->
                    privateKey = error.message.orEmpty()
                    manualKeyEntry = true
                }
        }
    }

    // The form can be taller than the screen, so the whole column scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Field(stringResource(R.string.profile_name), draft.name) { draft = draft.copy(name = it) }
        Column {
            Label(stringResource(R.string.profile_host_type))
            // SegmentedRow takes the entries, the current value, a label function and a select
            // callback; host types show their raw enum names.
            SegmentedRow(HostType.entries, draft.hostType, { it.name }, { draft = draft.copy(hostType = it) })
        }
        Column {
            Label(stringResource(R.string.profile_access_method))
            SegmentedRow(AccessMethod.entries, draft.accessMethod, { it.name }, { draft = draft.copy(accessMethod = it) })
            Spacer(Modifier.height(6.dp))
            // The `when` is exhaustive, so each new AccessMethod entry needs a hint string here.
            Text(
                text = stringResource(
                    when (draft.accessMethod) {
                        AccessMethod.DIRECT -> R.string.profile_access_direct_hint
                        AccessMethod.DDNS -> R.string.profile_access_ddns_hint
                        AccessMethod.OVERLAY -> R.string.profile_access_overlay_hint
                        AccessMethod.VPS_TUNNEL -> R.string.profile_access_vps_hint
                    },
                ),
                style = MaterialTheme.typography.bodySmall,
                color = extendedColors.muted,
            )
        }
        // Способ подключения публикует SSH-порт наружу — показываем предупреждение.
        if (draft.accessMethod.publishesSshPort) {
            // Shown only while the chosen access method reports that it publishes the SSH port.
            NocturneCard(color = extendedColors.dangerDim) {
                Text(stringResource(R.string.profile_ddns_warning_body), style = MaterialTheme.typography.bodyMedium, color = extendedColors.danger)
            }
        }
        // Для домашнего ПК — переход к мастеру настройки.
        if (draft.hostType == HostType.HOME_PC) {
            // The callback defaults to a no-op, so the button does nothing unless the caller wires
            // it.
            OutlinedButton(onClick = onOpenHomePcSetup, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.profile_home_pc_setup)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) {
                // The third argument turns on the monospace text style.
                Field(stringResource(R.string.profile_host), draft.host, true) { draft = draft.copy(host = it) }
            }
            Box(Modifier.width(96.dp)) {
                // Text that does not parse keeps the previous port, so "22a" stays 22, and
                // deleting the last digit of "2" leaves 2; no range check is made here.
                Field(stringResource(R.string.profile_port), draft.port.toString(), true, true) {
                    draft = draft.copy(port = it.toIntOrNull() ?: draft.port)
                }
            }
        }
        Field(stringResource(R.string.profile_user), draft.username, true) { draft = draft.copy(username = it) }

        // Проверка доступности хоста.
        val probe = diagnosis
        // `== true` treats a null diagnosis as not running.
        val probing = probe?.running == true
        // Проверку можно запустить, если хост задан и предыдущая ещё не идёт.
        val probeEnabled = draft.host.isNotBlank() && !probing
        // The probe gets the current draft, so unsaved host, port and user edits are what get
        // tested.
        OutlinedButton(
            onClick = { viewModel.diagnose(draft) },
            enabled = probeEnabled,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (probing) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.probe_running))
            } else {
                Text(stringResource(R.string.probe_check))
            }
        }
        // Null while a probe runs or when none has been started.
        val verdict = probe?.takeUnless { it.running }?.verdict
        // The result card appears only for a finished probe and disappears again when a new one
        // starts.
        if (probe != null && !probing) {
            val reachable = verdict is HostProbe.Verdict.Reachable
            // Reachable results use the primary colour; every other verdict uses the danger
            // colours.
            NocturneCard(color = if (reachable) MaterialTheme.colorScheme.primary else extendedColors.dangerDim) {
                // Строку `когда доступен` строим здесь же: нужно подставить в неё адрес и задержку.
                val headline = if (verdict is HostProbe.Verdict.Reachable) {
                    // The string is formatted with the verdict's address and latency in
                    // milliseconds.
                    stringResource(R.string.probe_reachable, verdict.address, verdict.latencyMillis)
                } else {
                    stringResource(probeVerdictLabel(verdict))
                }
                Text(headline, style = MaterialTheme.typography.titleSmall, color = if (reachable) MaterialTheme.colorScheme.primary else extendedColors.danger)
                // Advice depends on both the verdict and the draft and is omitted when the helper
                // returns null.
                probeAdviceLabel(verdict, draft)?.let { s ->
                    Spacer(Modifier.height(4.dp))
                    Text(stringResource(s), style = MaterialTheme.typography.bodySmall, color = extendedColors.muted)
                }
            }
        }

        Column {
            Label(stringResource(R.string.profile_auth_method))
            // Unlike the other segmented rows, auth methods show localized labels from
            // `authMethodLabel`.
            SegmentedRow(AuthMethod.entries, draft.authMethod, { stringResource(authMethodLabel(it)) }, { draft = draft.copy(authMethod = it) })
        }
        // One `password` state backs both the password and the passphrase field, so switching
        // between those methods keeps what was typed.
        if (draft.authMethod.usesSecret) {
            Field(
                label = stringResource(if (draft.authMethod == AuthMethod.PASSWORD) R.string.profile_password else R.string.profile_passphrase),
                value = password,
                secret = true,
            ) { password = it }
        }
        if (draft.authMethod.usesKey) {
            NocturneCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.VpnKey, null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            draft.keyComment ?: stringResource(R.string.profile_private_key),
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The summary uses both the stored key metadata and any pasted text.
                        Mono(keySummary(draft, privateKey))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The picker's MIME filter comes from PrivateKeyPicker.
                    OutlinedButton(onClick = { pickKeyFile.launch(PrivateKeyPicker.MIME_TYPES) }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.profile_key_from_file)) }
                    // Toggling only shows or hides the area; the pasted text is kept and still
                    // sent on save.
                    OutlinedButton(onClick = { manualKeyEntry = !manualKeyEntry }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.profile_private_key)) }
                }
                if (manualKeyEntry) {
                    OutlinedTextField(
                        value = privateKey,
                        onValueChange = { privateKey = it },
                        modifier = Modifier.fillMaxWidth().height(140.dp),
                        textStyle = MonoText.small,
                        placeholder = { Text(stringResource(R.string.profile_key_paste)) },
                    )
                }
            }
        }

        // Рабочие каталоги хоста.
        Column(
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Row(verticalAlignment = Alignment.Bottom) {
                Label(stringResource(R.string.profile_workspaces))
                Spacer(Modifier.width(8.dp))
                Mono("FR-6", color = extendedColors.faint)
            }
            // Lists the view model's workspaces as they are, with no filtering by the draft.
            workspaces.forEach { workspace ->
                NocturneCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.FolderOpen, null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(11.dp))
                        Column(Modifier.weight(1f)) {
                            Text(workspace.name, style = MaterialTheme.typography.bodyMedium)
                            Mono(workspace.path)
                            Text(
                                stringResource(
                                    R.string.profile_workspace_defaults,
                                    stringResource(levelShortLabel(workspace.autoApproveLevel)),
                                    workspace.model,
                                ),
                                style = MaterialTheme.typography.labelSmall,
                                color = extendedColors.faint,
                            )
                        }
                        // The workspace is passed to the view model's delete request; nothing is
                        // removed locally.
                        IconButton(onClick = { viewModel.requestDeleteWorkspace(workspace) }) { Icon(Icons.Filled.Delete, null) }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both add buttons stay disabled until a profile is selected, because a new,
                // unsaved draft has no id for workspaces to belong to.
                OutlinedButton(
                    onClick = { viewModel.openWorkspaceDialog(fromBrowser = false) },
                    enabled = selectedId != null,
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.profile_ws_enter_path)) }
                OutlinedButton(
                    onClick = onBrowseForWorkspace,
                    enabled = selectedId != null,
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.profile_ws_browse)) }
            }
            // Tells the user why the buttons above are disabled.
            if (selectedId == null) {
                Text(stringResource(R.string.profile_ws_save_first), style = MaterialTheme.typography.labelMedium, color = extendedColors.muted)
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Both toggles change the draft only; nothing is stored until Save.
        ToggleRow(stringResource(R.string.profile_toggle_tmux), stringResource(R.string.profile_toggle_tmux_hint), draft.useTmux, { draft = draft.copy(useTmux = it) })
        ToggleRow(stringResource(R.string.profile_toggle_bio), stringResource(R.string.profile_toggle_bio_hint), draft.biometricRequired, { draft = draft.copy(biometricRequired = it) })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.profile_agent_limit), style = MaterialTheme.typography.bodyMedium)
                Text(stringResource(R.string.profile_agent_limit_hint), style = MaterialTheme.typography.labelMedium, color = extendedColors.muted)
            }
            // Each step moves the limit by one and is clamped to the profile bounds, so pressing
            // minus at MIN_AGENT_LIMIT leaves it unchanged.
            IconButton(onClick = { draft = draft.copy(agentLimit = (draft.agentLimit - 1).coerceAtLeast(Profile.MIN_AGENT_LIMIT)) }) { Icon(Icons.Filled.Remove, null) }
            Text(draft.agentLimit.toString(), style = MonoText.large)
            IconButton(onClick = { draft = draft.copy(agentLimit = (draft.agentLimit + 1).coerceAtMost(Profile.MAX_AGENT_LIMIT)) }) { Icon(Icons.Filled.Add, null) }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.profile_autoapprove_default), style = MaterialTheme.typography.bodyMedium)
                Text(stringResource(R.string.profile_autoapprove_default_hint), style = MaterialTheme.typography.labelMedium, color = extendedColors.muted)
            }
            // The default level is read from the draft here but is edited on a separate screen
            // reached through `onOpenAutoApprove`.
            Text(stringResource(levelShortLabel(draft.defaultAutoApprove)), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            IconButton(onClick = onOpenAutoApprove) { Icon(Icons.Filled.ChevronRight, null) }
        }

        // Only a general message is shown; the per-field errors in the map are not displayed.
        if (!validation.isValid) Text(invalidLabel, style = MaterialTheme.typography.labelMedium, color = extendedColors.danger)
        Row(
            modifier = Modifier.padding(bottom = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Button(
                onClick = {
                    validation = viewModel.saveProfile(draft, privateKey, password)
                    if (validation.isValid) {
                        privateKey = ""
                        password = ""
                        viewModel.flash(saved)
                        onDone()
                    }
                },
                modifier = Modifier.weight(1f).height(48.dp),
            ) { Text(stringResource(R.string.action_save)) }
        }
    }
}

@Composable
private fun Label(text: String) {
    // Shared muted caption drawn above each field and segmented row.
    Text(
        text,
        style = MaterialTheme.typography.labelMedium,
        color = extendedColors.muted,
    )
}

/**
 * A labelled single-line field; `onChange` is last so callers can pass it as a trailing lambda.
 */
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
                            // A numeric field gets the number keyboard even if it is also marked
                            // secret.
                            numeric -> KeyboardType.Number
                            secret -> KeyboardType.Password
                            else -> KeyboardType.Text
                        },
                ),
        )
    }
}

/**
 * Maps each auth method to its label resource; the `when` is exhaustive, so a new method needs a
 * label here.
 */
internal fun authMethodLabel(method: AuthMethod): Int =
    when (method) {
        AuthMethod.PASSWORD -> R.string.profile_auth_password
        AuthMethod.KEY -> R.string.profile_auth_key
        AuthMethod.KEY_PASSPHRASE -> R.string.profile_auth_key_passphrase
    }

/**
 * Builds the key line shown under the key title from the draft's stored metadata and any pasted
 * text.
 */
@Composable
private fun keySummary(
    draft: Profile,
    pasted: String,
): String {
    val bits = draft.keyBits
    // The draft's stored type comes first; the pasted text is parsed only when there is no stored
    // type, and parsing reruns only when the text changes.
    val type = draft.keyType ?: remember(pasted) { detectKeyType(pasted) }
    return when {
        // "No key" appears only when the draft has no key and nothing is pasted; whitespace alone
        // counts as nothing.
        !draft.hasKey && pasted.isBlank() -> stringResource(R.string.profile_key_none)
        // The bit count comes only from the draft, so a pasted key that has no stored metadata
        // falls to the variant without bits.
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

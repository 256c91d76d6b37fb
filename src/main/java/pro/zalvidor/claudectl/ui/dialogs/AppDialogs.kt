package pro.zalvidor.claudectl.ui.dialogs

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import java.text.DateFormat
import java.util.Date
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.agent.AgentStatus
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.data.security.BiometricGate
import pro.zalvidor.claudectl.files.ByteFormat
import pro.zalvidor.claudectl.ssh.HostProbe
import pro.zalvidor.claudectl.ui.AppDialog
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.levelShortLabel
import pro.zalvidor.claudectl.ui.probeAdviceLabel
import pro.zalvidor.claudectl.ui.probeVerdictLabel
import pro.zalvidor.claudectl.ui.statusLabel
import pro.zalvidor.claudectl.ui.theme.MonoText
import pro.zalvidor.claudectl.ui.theme.extendedColors

// Shows whichever dialog the view model currently holds.
@Composable
fun AppDialogs(viewModel: AppViewModel, activity: AppCompatActivity, navController: NavHostController) {
    // Collected with lifecycle awareness, so updates stop while the UI is below STARTED. Only one
    // dialog is shown at a time.
    val dialog by viewModel.dialog.collectAsStateWithLifecycle()
    val context = LocalContext.current
    when (val current = dialog) {
        // No dialog value means nothing is drawn.
        null -> Unit
        is AppDialog.NewWorkspace -> {
            // Remembered against viewModel and navController so the callback keeps its identity
            // across recompositions. The file picker is put in workspace-pick mode before the
            // files screen opens.
            val onBrowse = remember(viewModel, navController) {
                fun() {
                    viewModel.openFiles(pickWorkspace = true)
                    navController.goTo("files")
                }
            }
            val onAgentStarted = remember(navController) { { navController.goTo("agents") } }
            WorkspaceDialog(viewModel, onBrowse, onAgentStarted)
        }
        is AppDialog.PickWorkspaceForAgent -> {
            val onDone = remember(navController) {
                fun() { navController.goTo("agents") }
            }
            WorkspacePicker(viewModel, onDone)
        }
        is AppDialog.RenameAgent -> {
            val agentId = current.agent.id
            // The draft is keyed on agentId. Opening the dialog for another agent resets it to
            // that agent's name, while recomposition for the same agent keeps what was typed.
            var name by remember(agentId) { mutableStateOf(current.agent.name) }
            // onDismissRequest is remembered per viewModel so recompositions reuse one lambda. The
            // same pattern repeats in the dialogs below.
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.agent_rename_title)) },
                text = {
                    Column {
                        // Any edit that would make the name longer than 40 characters is rejected
                        // whole rather than cut. For example, pasting 50 characters leaves the
                        // field unchanged.
                        OutlinedTextField(
                            value = name,
                            onValueChange = { next -> if (next.length <= 40) name = next },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.agent_rename_label)) },
                            placeholder = { Text(current.generatedName) },
                        )
                        // The hint names the agent's tmux session.
                        Spacer(Modifier.height(8.dp))
                        Text(
                            stringResource(R.string.agent_rename_hint, current.agent.tmuxSession),
                            style = MaterialTheme.typography.bodySmall,
                            color = extendedColors.muted,
                        )
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.renameAgent(current.agent, name, current.generatedName)
                        },
                    ) { Text(stringResource(R.string.action_save)) }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissDialog() }) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
            )
        }
        is AppDialog.PickSession -> {
            // The confirm button skips the listed sessions and starts a new agent. It closes this
            // dialog first, then calls startAgent.
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.session_pick_title)) },
                text = {
                    Column {
                        Text(
                            stringResource(
                                if (current.loading) R.string.session_pick_loading else R.string.session_pick_body,
                                current.workspace.path,
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = extendedColors.muted,
                        )
                        // When busyWith is set, a warning is shown. busyWith != null is also
                        // passed as a flag to both resumeSession and startAgent.
                        current.busyWith?.let { busyName ->
                            Spacer(Modifier.height(6.dp))
                            Text(
                                stringResource(R.string.session_pick_busy, busyName),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // At most SESSION_LIST_LIMIT (8) sessions are shown. Any beyond that are
                        // dropped with no scroll or indicator.
                        current.sessions.take(SESSION_LIST_LIMIT).forEach { session ->
                            val launch = {
                                viewModel.resumeSession(
                                    current.workspace,
                                    session.id,
                                    current.busyWith != null,
                                ) { navController.goTo("agents") }
                            }
                            // Modifier order matters here. clip comes before clickable so the
                            // ripple follows the small shape, and padding comes after clickable so
                            // the padded area is also tappable.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(MaterialTheme.shapes.small)
                                    .clickable(onClick = launch)
                                    .padding(vertical = 10.dp, horizontal = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    Icons.Filled.History,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                                Spacer(Modifier.width(10.dp))
                                // weight(1f) gives the text the width left after the icon and
                                // spacer, so long previews ellipsize instead of pushing the row
                                // wider.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        session.preview.ifEmpty { stringResource(R.string.session_pick_no_preview) },
                                        style = MaterialTheme.typography.bodyMedium,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // Date expects milliseconds, so seconds are multiplied by
                                    // 1000, e.g. 90 s becomes 90 000 ms. The text uses the default
                                    // locale and time zone. Only the first 8 characters of the id
                                    // are shown, or the whole id if it is shorter.
                                    Text(
                                        DateFormat.getDateTimeInstance(
                                            DateFormat.SHORT,
                                            DateFormat.SHORT,
                                        ).format(Date(session.modifiedAtSeconds * 1000)) +
                                            "  " + session.id.take(8),
                                        style = MonoText.small,
                                        color = extendedColors.faint,
                                    )
                                }
                            }
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.dismissDialog()
                            viewModel.startAgent(
                                current.workspace,
                                current.busyWith != null,
                                onStarted = { navController.goTo("agents") },
                            )
                        },
                    ) { Text(stringResource(R.string.session_pick_fresh)) }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissDialog() }) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
            )
        }
        is AppDialog.DeleteWorkspace -> {
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.ws_delete_title)) },
                text = {
                    Column {
                        Text(stringResource(R.string.ws_delete_body, current.workspace.name, current.workspace.path))
                        // The running-agent warning is shown only when runningAgentName is set.
                        current.runningAgentName?.let { name ->
                            Spacer(Modifier.height(8.dp))
                            Text(
                                stringResource(R.string.ws_delete_running, name),
                                style = MaterialTheme.typography.bodyMedium,
                                color = extendedColors.danger,
                            )
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = { viewModel.deleteWorkspace(current.workspace) },
                    ) { Text(stringResource(R.string.action_delete)) }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissDialog() }) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
            )
        }
        is AppDialog.StopSessions -> {
            // Only RUNNING and AWAITING_PERMISSION agents are listed as busy, while the body count
            // covers every agent in the dialog.
            val busy = current.agents.filter { agent ->
                agent.status == AgentStatus.RUNNING || agent.status == AgentStatus.AWAITING_PERMISSION
            }
            // Both templates are read during composition because the stopSessions callback runs
            // outside composition, where stringResource is unavailable.
            val stoppedTemplate = stringResource(R.string.stop_sessions_done)
            val forcedTemplate = stringResource(R.string.stop_sessions_forced)
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.stop_sessions_title)) },
                text = {
                    Column {
                        // The count covers every agent passed in, busy or not.
                        Text(stringResource(R.string.stop_sessions_body, current.agents.size))
                        if (busy.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                stringResource(R.string.stop_sessions_busy),
                                style = MaterialTheme.typography.bodyMedium,
                                color = extendedColors.danger,
                            )
                            busy.forEach { agent ->
                                Text(
                                    "• ${agent.name}  ${stringResource(statusLabel(agent.status))}",
                                    style = MonoText.small,
                                    color = extendedColors.muted,
                                )
                            }
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.stopSessions { stopped, forced ->
                                viewModel.flash(
                                    if (forced > 0) {
                                        // This template takes two arguments and is used only when
                                        // at least one session had to be forced. The other
                                        // template takes just the stopped count. format uses the
                                        // default locale.
                                        forcedTemplate.format(stopped, forced)
                                    } else {
                                        stoppedTemplate.format(stopped)
                                    },
                                )
                            }
                        },
                    ) { Text(stringResource(R.string.action_stop)) }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissDialog() }) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
            )
        }
        is AppDialog.SessionsLost -> {
            // Dismissing only closes the dialog. Resume and Forget each hand the whole
            // SessionsLost value to the view model.
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.sessions_lost_title)) },
                text = {
                    Column {
                        Text(stringResource(R.string.sessions_lost_body))
                        Spacer(Modifier.height(8.dp))
                        // One line per lost agent, showing its name and path.
                        current.agents.forEach { agent ->
                            Text(
                                "• ${agent.name}  ${agent.path}",
                                style = MonoText.small,
                                color = extendedColors.muted,
                            )
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = { viewModel.resumeLostAgents(current) }) {
                        Text(stringResource(R.string.sessions_lost_resume))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.forgetLostAgents(current) }) {
                        Text(stringResource(R.string.sessions_lost_forget))
                    }
                },
            )
        }
        is AppDialog.UploadConflict -> {
            // Sizes are in bytes and are formatted with ByteFormat for display.
            val size = current.pending.sizeBytes
            val remote = current.remoteSizeBytes
            // Resume is offered only when part of the file already exists remotely. With size 1000
            // and remote 400, both Resume and Overwrite appear. With remote 0, 1000 or 1200, only
            // Overwrite appears.
            val resumable = remote >= 1 && remote < size
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.files_upload_exists_title)) },
                text = {
                    Text(
                        stringResource(
                            R.string.files_upload_exists_body,
                            current.pending.fileName,
                            ByteFormat.format(remote),
                            ByteFormat.format(size),
                        ),
                    )
                },
                confirmButton = {
                    if (resumable) {
                        TextButton(
                            onClick = { viewModel.startUpload(current.pending, resume = true) },
                        ) { Text(stringResource(R.string.files_upload_resume)) }
                    }
                    TextButton(
                        onClick = { viewModel.startUpload(current.pending, resume = false) },
                    ) { Text(stringResource(R.string.files_upload_overwrite)) }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissDialog() }) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
            )
        }
        is AppDialog.ConnectionDiagnosis -> {
            val verdict = current.verdict
            // Only a Reachable verdict carries an address and latency for the headline. Every
            // other verdict maps to a fixed label.
            val headline = when (verdict) {
                is HostProbe.Verdict.Reachable ->
                    stringResource(R.string.probe_reachable, verdict.address, verdict.latencyMillis)
                else -> stringResource(verdict.probeVerdictLabel())
            }
            // No advice for this verdict and profile means the guidance block and its spacer are
            // left out.
            val guidance = verdict.probeAdviceLabel(current.profile)?.let { stringResource(it) }
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.connect_failed_title)) },
                text = {
                    Column {
                        Text(headline, style = MaterialTheme.typography.bodyLarge)
                        guidance?.let {
                            Spacer(Modifier.height(8.dp))
                            Text(it, style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.height(8.dp))
                        Text(
                            stringResource(R.string.connect_failed_error, current.error),
                            style = MaterialTheme.typography.bodySmall,
                            color = extendedColors.muted,
                        )
                    }
                },
                confirmButton = {
                    if (current.profile.isHomePc) {
                        // Setup is offered only for home PC profiles. It closes the dialog before
                        // navigating to the setup screen.
                        TextButton(
                            onClick = {
                                viewModel.dismissDialog()
                                navController.goTo("home_pc_setup")
                            },
                        ) { Text(stringResource(R.string.connect_failed_setup)) }
                    }
                    TextButton(
                        onClick = {
                            viewModel.dismissDialog()
                            viewModel.connect(context, current.profile)
                        },
                    ) { Text(stringResource(R.string.action_connect)) }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissDialog() }) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
            )
        }
        is AppDialog.AgentLimit -> {
            // OK closes the dialog and opens the profile screen. Cancel only closes it.
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.agent_limit_title)) },
                text = { Text(stringResource(R.string.agent_limit_body, current.running, current.limit)) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.dismissDialog()
                            navController.goTo("profile")
                        },
                    ) { Text(stringResource(R.string.agent_limit_to_profile)) }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissDialog() }) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
            )
        }
        is AppDialog.MissingDirectory -> {
            // The directory is created and the agent started in one view model call. Navigation to
            // agents runs through its callback.
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.agent_missing_dir_title)) },
                text = { Text(stringResource(R.string.agent_missing_dir_body, current.workspace.path)) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.createDirectoryAndStart(current) {
                                navController.goTo("agents")
                            }
                        },
                    ) { Text(stringResource(R.string.action_create)) }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissDialog() }) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
            )
        }
        is AppDialog.DirectoryOverlap -> {
            // sameDirectory selects both the title and the body. Only the overlap body names
            // otherPath. Continue repeats startAgent with acknowledged = true and carries over
            // continueLast, resume and level from the dialog, so the retry matches the request
            // that triggered it.
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = {
                    Text(
                        stringResource(
                            if (current.sameDirectory) R.string.agent_second_title else R.string.agent_overlap_title,
                        ),
                    )
                },
                text = {
                    Text(
                        if (current.sameDirectory) {
                            stringResource(R.string.agent_second_body, current.otherName)
                        } else {
                            stringResource(R.string.agent_overlap_body, current.otherName, current.otherPath)
                        },
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.startAgent(
                                current.workspace,
                                acknowledged = true,
                                continueLast = current.continueLast,
                                resume = current.resume,
                                level = current.level,
                                onStarted = { navController.goTo("agents") },
                            )
                        },
                    ) { Text(stringResource(R.string.action_continue)) }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissDialog() }) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
            )
        }
        is AppDialog.ConfirmLevel3 -> Level3Dialog(viewModel, current)
        is AppDialog.RestartForLevel -> {
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.aa_restart_title, current.agentName)) },
                text = {
                    Text(stringResource(R.string.aa_restart_body, stringResource(current.level.levelShortLabel())))
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.restartForLevel(current) { navController.goTo("agents") }
                        },
                    ) { Text(stringResource(R.string.action_restart)) }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissDialog() }) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
            )
        }
        is AppDialog.BiometricForLevel3 -> {
            // These strings are resolved here because stringResource is composable and cannot be
            // called inside the LaunchedEffect coroutine.
            val title = stringResource(R.string.aa_bio_title)
            val subtitle = stringResource(R.string.aa_bio_body)
            val cancel = stringResource(R.string.action_cancel)
            val failedMessage = stringResource(R.string.aa_bio_failed)
            // Keyed on the dialog value, so the prompt runs once per BiometricForLevel3 instance
            // and a plain recomposition does not show it again. A different value cancels the
            // running effect and starts a new prompt. This branch draws no dialog of its own.
            LaunchedEffect(current) {
                // A Success result applies ALL with biometricOk = true. Unavailable still applies
                // ALL, but leaves biometricOk at its default. Any other result applies nothing,
                // flashes the failure text and closes the dialog.
                when (viewModel.biometricGate.authenticate(activity, title, subtitle, cancel)) {
                    is BiometricGate.Result.Success ->
                        viewModel.applyLevel(current.agentId, AutoApproveLevel.ALL, biometricOk = true)
                    BiometricGate.Result.Unavailable ->
                        viewModel.applyLevel(current.agentId, AutoApproveLevel.ALL)
                    else -> {
                        viewModel.flash(failedMessage)
                        viewModel.dismissDialog()
                    }
                }
            }
        }
        is AppDialog.PermissionRequest -> {
            val agent = current.agent
            // A non-null blockedByPattern switches the title, body and title colour to the
            // stoplist variants.
            val pattern = agent.pendingPermission?.blockedByPattern
            // Unlike the other dialogs, dismissing this one answers the request with false, so
            // tapping outside counts as a deny. The lambda is keyed on agent so that a new request
            // gets a fresh callback.
            AlertDialog(
                onDismissRequest = remember(viewModel, agent) {
                    { viewModel.answerPermission(agent, false) }
                },
                title = {
                    Text(
                        stringResource(
                            if (pattern != null) R.string.perm_stoplist_title else R.string.perm_request_title,
                        ),
                        color = if (pattern != null) extendedColors.danger else MaterialTheme.colorScheme.onSurface,
                    )
                },
                text = {
                    Column {
                        Text(
                            stringResource(
                                if (pattern != null) R.string.perm_stoplist_body else R.string.perm_request_body,
                                agent.name,
                            ),
                        )
                        agent.pendingPermission?.let { permission ->
                            Spacer(Modifier.size(10.dp))
                            // A null tool or argument is dropped from the line. If both are null,
                            // the text is empty.
                            Text(
                                listOfNotNull(permission.tool, permission.argument).joinToString(" "),
                                style = MonoText.medium,
                                color = extendedColors.danger,
                            )
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = { viewModel.answerPermission(agent, true) }) {
                        Text(stringResource(R.string.perm_allow_once))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.answerPermission(agent, false) }) {
                        Text(stringResource(R.string.perm_deny))
                    }
                },
            )
        }

        // EnableJavaScript is matched as an object, not with is. The setting is turned on before
        // the dialog is closed.
        AppDialog.EnableJavaScript -> {
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.html_js_title)) },
                text = { Text(stringResource(R.string.html_js_body)) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.setJavaScriptEnabled(true)
                            viewModel.dismissDialog()
                        },
                    ) {
                        Text(stringResource(R.string.html_js_enable_confirm))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissDialog() }) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
            )
        }

        is AppDialog.DeleteProfile -> {
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.server_delete_title, current.profile.name)) },
                text = { Text(stringResource(R.string.server_delete_body)) },
                confirmButton = {
                    TextButton(
                        onClick = { viewModel.deleteProfile(current.profile) },
                    ) { Text(stringResource(R.string.action_delete)) }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissDialog() }) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
            )
        }

        is AppDialog.HostKeyUnknown -> {
            // Trust needs the context as well as the dialog data. Cancel just closes the dialog
            // without recording the key.
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.hostkey_title)) },
                text = {
                    Column {
                        Text(stringResource(R.string.hostkey_first_time, current.hostPort))
                        Spacer(Modifier.size(10.dp))
                        Text(
                            "${current.keyType} · ${current.fingerprint}",
                            style = MonoText.medium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = { viewModel.trustHostKey(context, current) }) {
                        Text(stringResource(R.string.hostkey_trust))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissDialog() }) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
            )
        }

        is AppDialog.HostKeyChanged -> {
            // No trust action is offered for a changed key. OK only closes the dialog and opens
            // the known hosts screen. The stored key is muted and the presented key is shown in
            // the danger colour.
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.hostkey_changed_title)) },
                text = {
                    Column {
                        Text(stringResource(R.string.hostkey_changed_body, current.hostPort))
                        Spacer(Modifier.size(10.dp))
                        Text(current.stored, style = MonoText.small, color = extendedColors.muted)
                        Text(current.presented, style = MonoText.small, color = extendedColors.danger)
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.dismissDialog()
                            navController.goTo("known_hosts")
                        },
                    ) { Text(stringResource(R.string.action_understood)) }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissDialog() }) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
            )
        }

        is AppDialog.AutoApproveSheet -> AutoApproveSheet(viewModel, current.agentId)
        is AppDialog.CommandMenu -> CommandMenu(viewModel, current.agentId)
        is AppDialog.UsageSheet -> UsageSheet(viewModel, current.agentId)
        is AppDialog.ConfirmCommand -> {
            // The title shows the command text. Run passes the whole command object along with the
            // agentId.
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                confirmButton = {
                    TextButton(
                        onClick = { viewModel.confirmCommand(current.agentId, current.command) },
                    ) { Text(stringResource(R.string.cmd_confirm_run)) }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissDialog() }) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
                title = { Text(stringResource(R.string.cmd_confirm_title, current.command.command)) },
                text = { Text(stringResource(R.string.cmd_confirm_body)) },
            )
        }
        // Allow only calls requestNotifications and does not dismiss the dialog here. Cancel and
        // outside taps dismiss it.
        AppDialog.NotificationRationale -> {
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                confirmButton = {
                    TextButton(onClick = { viewModel.requestNotifications() }) {
                        Text(stringResource(R.string.notif_permission_allow))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissDialog() }) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
                title = { Text(stringResource(R.string.notif_rationale_title)) },
                text = { Text(stringResource(R.string.notif_permission_rationale)) },
            )
        }
    }
}

// Most sessions listed in the session picker.
private const val SESSION_LIST_LIMIT = 8

/*
 * Renders the one modal that the view model's dialog state holds at the moment, mapping each
 * AppDialog case to an AlertDialog or to one of the private sheet composables below. State flows
 * one way: AppViewModel exposes the dialog value, this code draws it, and the buttons call back
 * into the view model, which clears or replaces that value through dismissDialog or showDialog and
 * so decides what appears next. Some flows span several dialogs: the auto-approve sheet's ALL
 * level leads to the level-3 confirmation, then to the biometric prompt, and only then to
 * applyLevel; the workspace picker leads to the new-workspace dialog and then to the session
 * picker. Strings needed inside click callbacks and coroutines are resolved during composition
 * first, because stringResource is itself composable. After an action, navigation goes through the
 * goTo helper at the end, which pops entries above the target screen and does not stack a
 * duplicate on top.
 */
package pro.zalvidor.claudectl.ui.dialogs

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import pro.zalvidor.claudectl.agent.AgentManager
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
import androidx.compose.foundation.layout.Arrangement
import pro.zalvidor.claudectl.domain.Workspace
import pro.zalvidor.claudectl.ui.common.SegmentedRow
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Check
import androidx.compose.ui.graphics.Color
import pro.zalvidor.claudectl.ui.levelTitle
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import pro.zalvidor.claudectl.agent.SlashCommands
import pro.zalvidor.claudectl.agent.SlashGroup
import pro.zalvidor.claudectl.ui.commandDescription
import pro.zalvidor.claudectl.ui.commandGroupTitle
import pro.zalvidor.claudectl.ui.UsageFormat

// Shows whichever dialog the view model currently holds.
@Composable
fun AppDialogs(viewModel: AppViewModel, activity: AppCompatActivity, navController: NavHostController) {
    // Collected with the lifecycle, so a dialog value set while the UI is stopped is drawn once it
    // is visible again; each new value recomposes this when block and swaps the modal.
    val dialog by viewModel.dialog.collectAsStateWithLifecycle()
    // Captured here because connect and trustHostKey are called from click lambdas, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // Binding the value to current smart-casts it in each branch, so a branch reads its own case's
    // fields (agent, workspace, profile and so on) without casting.
    when (val current = dialog) {
        null -> Unit
        is AppDialog.NewWorkspace -> {
            // Remembered per view model and controller, so recomposition hands WorkspaceDialog the
            // same callback instance; it calls openFiles with pickWorkspace = true before it
            // navigates to the files screen.
            val onBrowse = remember(viewModel, navController) {
                fun() {
                    viewModel.openFiles(pickWorkspace = true)
                    navController.goTo("files")
                }
            }
            // Passed down to WorkspaceDialog, which calls it only once a new workspace has been
            // added and a session has been picked or started for it.
            val onAgentStarted = remember(navController) { { navController.goTo("agents") } }
            WorkspaceDialog(viewModel, onBrowse, onAgentStarted)
        }
        is AppDialog.PickWorkspaceForAgent -> {
            // Handed to WorkspacePicker as the callback that runs after pickSessionToResume, so a
            // started agent lands the user on the agents screen.
            val onDone = remember(navController) {
                fun() { navController.goTo("agents") }
            }
            WorkspacePicker(viewModel, onDone)
        }
        is AppDialog.RenameAgent -> {
            // The agent id keys the remembered name below, so opening the rename dialog for a
            // different agent starts from that agent's current name instead of keeping the
            // previous edit.
            val agentId = current.agent.id
            // Holds the edit locally; nothing reaches the view model until Save passes it to
            // renameAgent together with the generated name.
            var name by remember(agentId) { mutableStateOf(current.agent.name) }
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.agent_rename_title)) },
                text = {
                    Column {
                        // An edit that would exceed AgentManager.MAX_NAME_LENGTH is dropped whole,
                        // not cut short, so pasting an over-long name leaves the field unchanged.
                        // With the field empty, the generated name appears as placeholder text.
                        OutlinedTextField(
                            value = name,
                            onValueChange = { next -> if (next.length <= AgentManager.MAX_NAME_LENGTH) name = next },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.agent_rename_label)) },
                            placeholder = { Text(current.generatedName) },
                        )
                        Spacer(Modifier.height(8.dp))
                        // Shows the agent's tmux session name beneath the field, inside the rename
                        // hint string.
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
            // Session picker for a workspace: each listed session resumes that session, the
            // confirm button starts a fresh agent instead, and Cancel or an outside tap only
            // clears the dialog.
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.session_pick_title)) },
                text = {
                    Column {
                        // While current.loading is true the loading text is shown in place of the
                        // body text; both strings are filled in with the workspace path.
                        Text(
                            stringResource(
                                if (current.loading) R.string.session_pick_loading else R.string.session_pick_body,
                                current.workspace.path,
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = extendedColors.muted,
                        )
                        // Shown only when busyWith names an agent; the same non-null check is
                        // passed on as a flag to both resumeSession and startAgent below.
                        current.busyWith?.let { busyName ->
                            Spacer(Modifier.height(6.dp))
                            Text(
                                stringResource(R.string.session_pick_busy, busyName),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                        // The list comes from current.sessions and can be empty, for example while
                        // loading, which leaves only the texts and the buttons.
                        Spacer(Modifier.height(8.dp))
                        // At most SESSION_LIST_LIMIT (8) rows are shown, taken from the front of
                        // the list as given; with 12 sessions, the first 8 appear and the other 4
                        // cannot be picked here.
                        current.sessions.take(SESSION_LIST_LIMIT).forEach { session ->
                            val launch = {
                                viewModel.resumeSession(
                                    current.workspace,
                                    session.id,
                                    current.busyWith != null,
                                ) { navController.goTo("agents") }
                            }
                            // The whole row is the click target, clipped to the small shape so the
                            // ripple follows rounded corners; clicking resumes this session and
                            // navigates to agents once resumeSession calls back.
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
                                // The weight lets the text column take the space left after the
                                // icon and spacer, so a long preview wraps within the dialog
                                // instead of pushing it wider.
                                Column(modifier = Modifier.weight(1f)) {
                                    // An empty preview falls back to the no-preview string;
                                    // otherwise at most two lines are shown, ending in an
                                    // ellipsis.
                                    Text(
                                        session.preview.ifEmpty { stringResource(R.string.session_pick_no_preview) },
                                        style = MaterialTheme.typography.bodyMedium,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // modifiedAtSeconds is in seconds while Date takes
                                    // milliseconds, hence the factor 1000: 90 seconds becomes
                                    // Date(90000). The date is formatted in short style for the
                                    // device locale, followed by two spaces and the first 8
                                    // characters of the session id; a shorter id is shown whole.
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
            // Confirming calls deleteWorkspace without dismissing here, so the view model decides
            // when the dialog closes.
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.ws_delete_title)) },
                text = {
                    Column {
                        // The body names the workspace and its path, so the user can tell apart
                        // workspaces with similar names.
                        Text(stringResource(R.string.ws_delete_body, current.workspace.name, current.workspace.path))
                        // Present only when the dialog carries the name of an agent running in
                        // this workspace; it is shown in the danger colour as a warning line.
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
            // Only agents that are RUNNING or AWAITING_PERMISSION count as busy; other states are
            // still included in the total count but are not listed in the warning.
            val busy = current.agents.filter { agent ->
                agent.status == AgentStatus.RUNNING || agent.status == AgentStatus.AWAITING_PERMISSION
            }
            // Resolved during composition, because the stopSessions callback below is not
            // composable and cannot call stringResource itself.
            val stoppedTemplate = stringResource(R.string.stop_sessions_done)
            val forcedTemplate = stringResource(R.string.stop_sessions_forced)
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.stop_sessions_title)) },
                text = {
                    Column {
                        // The count is taken over every agent in the dialog, busy or not.
                        Text(stringResource(R.string.stop_sessions_body, current.agents.size))
                        // With no busy agent, the warning heading and the per-agent list are both
                        // left out.
                        if (busy.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                stringResource(R.string.stop_sessions_busy),
                                style = MaterialTheme.typography.bodyMedium,
                                color = extendedColors.danger,
                            )
                            // Each busy agent gets one line with its name and the localized label
                            // of its status.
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
                                        // Used when at least one session had to be forced: with
                                        // stopped = 3 and forced = 1 the forced template is filled
                                        // with 3 and 1.
                                        forcedTemplate.format(stopped, forced)
                                    } else {
                                        // With forced = 0, only the stopped count fills the plain
                                        // template, for example 3.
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
            // Two explicit answers: Resume hands the dialog to resumeLostAgents and Forget to
            // forgetLostAgents; an outside tap only dismisses and calls neither.
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.sessions_lost_title)) },
                text = {
                    Column {
                        Text(stringResource(R.string.sessions_lost_body))
                        Spacer(Modifier.height(8.dp))
                        // Lists every lost agent with its name and path, in the order the dialog
                        // holds them.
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
            // Local size of the pending upload, in bytes.
            val size = current.pending.sizeBytes
            // Size of the file already present on the remote side, in bytes.
            val remote = current.remoteSizeBytes
            // Resuming is offered only for a partial remote file, at least 1 byte and smaller than
            // the local one. With size 1000: remote 400 allows resume; remote 0, remote 1000 or
            // remote 1200 does not, leaving only overwrite.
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
                        // Shown before Overwrite and only when resumable; both buttons call
                        // startUpload with the same pending upload and differ only in the resume
                        // flag.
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
            // The probe verdict drives both the headline and the optional advice text.
            val verdict = current.verdict
            // A Reachable verdict is the only case with its own formatting, filled with the
            // address and latency in milliseconds; every other verdict uses the fixed label from
            // probeVerdictLabel.
            val headline = when (verdict) {
                is HostProbe.Verdict.Reachable ->
                    stringResource(R.string.probe_reachable, verdict.address, verdict.latencyMillis)
                else -> stringResource(probeVerdictLabel(verdict))
            }
            // probeAdviceLabel may return null for a verdict and profile pair; then no advice
            // paragraph is drawn.
            val guidance = probeAdviceLabel(verdict, current.profile)?.let { stringResource(it) }
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.connect_failed_title)) },
                text = {
                    Column {
                        // The headline leads the body, followed by the optional advice and finally
                        // the raw error text in muted small type.
                        Text(headline, style = MaterialTheme.typography.bodyLarge)
                        guidance?.let {
                            Spacer(Modifier.height(8.dp))
                            Text(it, style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.height(8.dp))
                        // current.error is inserted verbatim into the error string, so the user
                        // sees the underlying message beneath the friendlier headline.
                        Text(
                            stringResource(R.string.connect_failed_error, current.error),
                            style = MaterialTheme.typography.bodySmall,
                            color = extendedColors.muted,
                        )
                    }
                },
                confirmButton = {
                    if (current.profile.isHomePc) {
                        // Offered only when the profile is a home PC profile; it dismisses first
                        // and then opens the home PC setup screen.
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
            // Tells the user how many agents run against the limit; the confirm button leads to
            // the profile screen after closing the dialog.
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
            // Shown for a workspace whose directory is missing; Create hands the whole dialog to
            // createDirectoryAndStart.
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
                                // Runs only through the callback of createDirectoryAndStart, so
                                // navigation waits until the view model reports the agent as
                                // started.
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
            // Warns that another agent already works in the same or an overlapping directory;
            // sameDirectory picks between the two wordings.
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
                            // Same directory: the body only needs the other agent's name.
                            stringResource(R.string.agent_second_body, current.otherName)
                        } else {
                            // Overlapping directory: the body also shows the other agent's path,
                            // since it differs from the one being started.
                            stringResource(R.string.agent_overlap_body, current.otherName, current.otherPath)
                        },
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.startAgent(
                                current.workspace,
                                force = true,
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
            // Explains that the agent must restart for the chosen level; the level is shown by its
            // short label inside the body string.
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.aa_restart_title, current.agentName)) },
                text = {
                    Text(stringResource(R.string.aa_restart_body, stringResource(levelShortLabel(current.level))))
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
            // Resolved here because the LaunchedEffect body below is a coroutine, not composable
            // code, and cannot call stringResource.
            val title = stringResource(R.string.aa_bio_title)
            val subtitle = stringResource(R.string.aa_bio_body)
            val cancel = stringResource(R.string.action_cancel)
            val failedMessage = stringResource(R.string.aa_bio_failed)
            // This case draws no UI of its own; keying the effect on the dialog value runs the
            // biometric prompt once per shown BiometricForLevel3, and a plain recomposition does
            // not start a second prompt.
            LaunchedEffect(current) {
                // A Success result applies ALL with biometricConfirmed = true. Unavailable still applies
                // ALL, but leaves biometricConfirmed at its default. Any other result applies nothing,
                // flashes the failure text and closes the dialog.
                when (viewModel.biometricGate.authenticate(activity, title, subtitle, cancel)) {
                    is BiometricGate.Result.Success ->
                        viewModel.applyLevel(current.agentId, AutoApproveLevel.ALL, biometricConfirmed = true)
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
            // The agent is taken from the dialog, so the prompt shows the permission that agent
            // held when the dialog was created.
            val agent = current.agent
            // A non-null pattern means the request matched a stop-list entry, which switches title
            // and body to the stop-list strings and the title to the danger colour.
            val pattern = agent.pendingPermission?.blockedByPattern
            // Dismissing this dialog is an answer, not a plain close: an outside tap or back press
            // denies the permission, exactly like the Deny button.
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
                        // Both the request body and the stop-list body are filled in with the
                        // agent's name.
                        Text(
                            stringResource(
                                if (pattern != null) R.string.perm_stoplist_body else R.string.perm_request_body,
                                agent.name,
                            ),
                        )
                        // The line is drawn only while the agent carries a pending permission.
                        agent.pendingPermission?.let { permission ->
                            Spacer(Modifier.size(10.dp))
                            // Null parts are skipped before joining, so a tool with no argument
                            // shows the tool name alone, without a trailing space.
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

        // This case and NotificationRationale are matched as objects, without is, since neither
        // carries data.
        AppDialog.EnableJavaScript -> {
            // Enable turns JavaScript on and then closes the dialog; Cancel closes it and leaves
            // the setting as it was.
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
            // The confirm button calls deleteProfile without dismissing here; closing is left to
            // the view model.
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
            // First contact with a host: the key type and fingerprint are shown so the user can
            // compare them before trusting.
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.hostkey_title)) },
                text = {
                    Column {
                        // hostPort is filled into the first-time text, so the user sees which host
                        // and port presented the key.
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
            // A stored key no longer matches the presented one; this dialog offers no trust
            // button, and the confirm button only leads to the known hosts screen.
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                title = { Text(stringResource(R.string.hostkey_changed_title)) },
                text = {
                    Column {
                        Text(stringResource(R.string.hostkey_changed_body, current.hostPort))
                        Spacer(Modifier.size(10.dp))
                        // Stored key first in muted colour, then the presented key in the danger
                        // colour, one per line so the two can be compared.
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
            // Asks before running a slash command; confirming passes both the agent id and the
            // command object to confirmCommand.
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
        AppDialog.NotificationRationale -> {
            // Registered during composition, as the activity result API requires; the result
            // callback is empty, so granting or denying is not acted on here.
            val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
            // Shown before the system permission prompt; Allow clears the dialog and then launches
            // the POST_NOTIFICATIONS request through the launcher above.
            AlertDialog(
                onDismissRequest = remember(viewModel) {
                    { viewModel.dismissDialog() }
                },
                confirmButton = {
                    TextButton(onClick = {
                        viewModel.dismissDialog()
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }) {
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

/**
 * New-workspace form: the path, default level and default model are read from and written to the
 * view model's draft, and Add builds the workspace from that draft via addWorkspace.
 */
@Composable
private fun WorkspaceDialog(
    viewModel: AppViewModel,
    onBrowse: () -> Unit,
    onAgentStarted: () -> Unit,
) {
    // The draft lives in the view model, not in composition, so it is not lost when this dialog
    // leaves the screen, for example while browsing for a folder.
    val draft by viewModel.workspaceDraft.collectAsStateWithLifecycle()
    // Passing a literal %s as the format argument keeps a placeholder in the resolved string, so
    // the callback can format it later with the created workspace's name.
    val addedTemplate = stringResource(R.string.ws_added, "%s")

    // Add calls addWorkspace, whose callback receives the created workspace; Cancel and an outside
    // tap both only dismiss the dialog.
    AlertDialog(
        onDismissRequest = viewModel::dismissDialog,
        confirmButton = {
            TextButton(onClick = {
                // Read before adding, since adding the workspace may reset this flag.
                val startAgent = viewModel.startsAgentAfterWorkspace
                viewModel.addWorkspace { created ->
                    viewModel.flash(addedTemplate.format(created.name))
                    // Only when the flag read before adding was true does the flow continue to the
                    // session picker for the new workspace; once an agent is started it navigates
                    // through onAgentStarted.
                    if (startAgent) {
                        viewModel.pickSessionToResume(created) { onAgentStarted() }
                    }
                }
            }) { Text(stringResource(R.string.action_add)) }
        },
        dismissButton = {
            TextButton(onClick = viewModel::dismissDialog) { Text(stringResource(R.string.action_cancel)) }
        },
        title = { Text(stringResource(R.string.ws_new_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    stringResource(R.string.ws_new_body),
                    color = extendedColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Each keystroke replaces the draft's path with a copy, leaving level and model as
                // they were.
                OutlinedTextField(
                    value = draft.path,
                    onValueChange = { value ->
                        viewModel.updateWorkspaceDraft { it.copy(path = value) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MonoText.medium,
                    label = { Text(stringResource(R.string.ws_path)) },
                    placeholder = { Text(stringResource(R.string.ws_path_hint)) },
                    singleLine = true,
                )
                // Hands over to the file browser through onBrowse instead of typing the path.
                TextButton(onClick = onBrowse) { Text(stringResource(R.string.ws_pick_in_browser)) }

                // Offers only OFF, EDITS and ALLOWLIST as the workspace default; ALL is not among
                // the options, and on the per-agent sheet it goes through the level-3 confirmation
                // first.
                Text(
                    stringResource(R.string.ws_default_autoapprove),
                    color = extendedColors.muted,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Segments appear in this list's order, labelled with each level's short label.
                SegmentedRow(
                    options = listOf(
                        AutoApproveLevel.OFF,
                        AutoApproveLevel.EDITS,
                        AutoApproveLevel.ALLOWLIST,
                    ),
                    selected = draft.level,
                    label = { WorkspaceDialogLevelLabel(it) },
                    onSelect = { value ->
                        viewModel.updateWorkspaceDraft { it.copy(level = value) }
                    },
                )
                Text(
                    stringResource(R.string.ws_default_model),
                    color = extendedColors.muted,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Models are listed from Workspace.KNOWN_MODELS and shown by their raw name; the
                // row scrolls sideways so a long list does not wrap.
                SegmentedRow(
                    options = Workspace.KNOWN_MODELS,
                    selected = draft.model,
                    label = { it },
                    onSelect = { value ->
                        viewModel.updateWorkspaceDraft { it.copy(model = value) }
                    },
                    scrollable = true,
                )
            }
        },
    )
}

/**
 * Lists every workspace for starting a new agent; picking one opens the session picker via
 * pickSessionToResume, and the confirm button opens the new-workspace dialog instead.
 */
@Composable
private fun WorkspacePicker(viewModel: AppViewModel, onStarted: () -> Unit) {
    // Both lists are collected live, so a workspace added or an agent started while the picker is
    // open shows up without reopening it.
    val workspaces by viewModel.workspaces.collectAsStateWithLifecycle()
    val agents by viewModel.agents.collectAsStateWithLifecycle()
    AlertDialog(
        onDismissRequest = viewModel::dismissDialog,
        confirmButton = {
            TextButton(onClick = { viewModel.openWorkspaceDialog(fromPicker = true) }) {
                Text(stringResource(R.string.agent_new_add_workspace))
            }
        },
        dismissButton = {
            TextButton(onClick = viewModel::dismissDialog) {
                Text(stringResource(R.string.action_cancel))
            }
        },
        title = { Text(stringResource(R.string.agent_new_title)) },
        text = {
            Column {
                // With no workspaces, only the empty-state text and the buttons remain, which
                // steers the user to the add button.
                Text(
                    stringResource(
                        if (workspaces.isEmpty()) R.string.agent_new_no_workspaces else R.string.agent_new_body
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = extendedColors.muted,
                )
                Spacer(Modifier.size(8.dp))
                // A shell agent in the workspace does not mark it as busy; only a non-shell agent
                // does, and only the first one found is named.
                workspaces.forEach { ws ->
                    // A non-shell agent already running in this workspace, if any
                    val busy = agents.firstOrNull { it.workspaceId == ws.id && !it.isShell }
                    // Clicking a row does not start an agent directly; it goes through
                    // pickSessionToResume, and onStarted runs only once that flow calls back.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { viewModel.pickSessionToResume(ws) { onStarted() } }
                            .padding(vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.FolderOpen, null, Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.width(11.dp))
                        Column(Modifier.weight(1f)) {
                            Text(ws.name, style = MaterialTheme.typography.bodyMedium)
                            // Path and model share one faint line cut to a single line, so a long
                            // path ends in an ellipsis rather than growing the row.
                            Text(
                                ws.path + " · " + ws.model,
                                color = extendedColors.faint,
                                style = MonoText.small,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The busy line names the agent already running there, as a hint
                            // before starting a second one.
                            if (busy != null) {
                                Text(
                                    stringResource(R.string.agent_new_busy, busy.name),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = extendedColors.muted,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = extendedColors.faint)
                    }
                }
            }
        },
    )
}

// Level 3 confirmation dialog: the user must tick the acknowledgement box
// before the confirm button is enabled.
@Composable
private fun Level3Dialog(viewModel: AppViewModel, dialog: AppDialog.ConfirmLevel3) {
    // The tick state is kept in the view model; this dialog only reads it and asks
    // toggleLevel3Acknowledged to flip it.
    val acknowledged by viewModel.level3Acknowledged.collectAsStateWithLifecycle()

    // Continue does not apply the level: it replaces this dialog with BiometricForLevel3 for the
    // same agent, whose effect applies ALL only on success or when biometrics are unavailable.
    AlertDialog(
        onDismissRequest = viewModel::dismissDialog,
        title = {
            Text(
                text = stringResource(R.string.aa_level3_title_confirm, dialog.agentName),
                color = extendedColors.danger,
            )
        },
        text = {
            Column {
                // The body shows the agent's working path, so the user sees which directory the
                // level will cover.
                Text(text = stringResource(R.string.aa_level3_body, dialog.path))
                Spacer(Modifier.size(12.dp))
                // The whole row, box and label together, toggles the acknowledgement, not just the
                // drawn box.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.toggleLevel3Acknowledged() },
                    verticalAlignment = Alignment.Top,
                ) {
                    // A hand-drawn checkbox: a 20 dp box with a danger-coloured border, filled
                    // with that colour once ticked.
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(
                                if (acknowledged) extendedColors.danger
                                else Color.Transparent,
                            )
                            .border(
                                1.5.dp,
                                extendedColors.danger,
                                RoundedCornerShape(4.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The tick uses the background colour, so it reads as a cut-out on the
                        // filled box.
                        if (acknowledged) {
                            Icon(
                                imageVector = Icons.Filled.Check,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = MaterialTheme.colorScheme.background,
                            )
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = stringResource(R.string.aa_level3_check),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { viewModel.showDialog(AppDialog.BiometricForLevel3(dialog.agentId)) },
                enabled = acknowledged,
            ) { Text(stringResource(R.string.action_continue)) }
        },
        dismissButton = {
            TextButton(onClick = viewModel::dismissDialog) {
                Text(stringResource(R.string.action_cancel))
            }
        },
    )
}

/**
 * Per-agent auto-approve sheet. Reads the live agents list and shows the approval
 * levels for the agent with the given id; nothing is shown if that agent is gone.
 */
@Composable
private fun AutoApproveSheet(viewModel: AppViewModel, agentId: String) {
    // The agent is looked up again on every agents emission, so the ring follows the agent's
    // current level after a change.
    val agents by viewModel.agents.collectAsStateWithLifecycle()
    // If the agent is no longer in the list, nothing is drawn at all, not even an empty dialog.
    val agent = agents.firstOrNull { it.id == agentId } ?: return
    // Placeholders are kept so the template can be filled in when a level is picked.
    val levelChangedTemplate = stringResource(R.string.aa_level_changed, "%1\$s", "%2\$s")
    // Remembered per view model, so the dismiss callback stays the same instance between
    // recompositions; the Close button uses it too.
    val onDismiss = remember(viewModel) { viewModel::dismissDialog }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.aa_sheet_title, agent.name)) },
        text = {
            Column {
                Text(
                    stringResource(R.string.aa_sheet_body),
                    style = MaterialTheme.typography.bodySmall,
                    color = extendedColors.muted,
                )
                Text(
                    stringResource(R.string.aa_level_pending),
                    style = MaterialTheme.typography.bodySmall,
                    color = extendedColors.muted,
                )
                Spacer(Modifier.size(8.dp))
                // Every level is listed in the enum's declaration order, ALL included, unlike the
                // workspace default row.
                AutoApproveLevel.entries.forEach { level ->
                    val title = stringResource(levelTitle(level))
                    val short = stringResource(levelShortLabel(level))
                    // Remembered with every value it captures as a key, so the click handler is
                    // rebuilt when the agent, the template or the label changes and never acts on
                    // stale ones.
                    val onClick = remember(level, viewModel, agent, levelChangedTemplate, short) {
                        {
                            // ALL is never applied from here: it opens the level-3 confirmation
                            // with the agent's id, name and path, which goes on to the biometric
                            // step.
                            if (level == AutoApproveLevel.ALL) {
                                viewModel.showDialog(
                                    AppDialog.ConfirmLevel3(agent.id, agent.name, agent.path),
                                )
                            } else {
                                // Any other level is applied at once and confirmed with a flash;
                                // for example picking EDITS formats the template with the agent's
                                // name and EDITS' short label.
                                viewModel.applyLevel(agent.id, level)
                                viewModel.flash(
                                    String.format(levelChangedTemplate, agent.name, short),
                                )
                            }
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable(onClick = onClick)
                            .padding(vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A 16 dp box with 8 dp corners draws a circle; the current level gets a 5
                        // dp border, which reads as a filled radio dot, while the others get a 1.5
                        // dp ring.
                        Box(
                            Modifier.size(16.dp).clip(RoundedCornerShape(8.dp))
                                .border(
                                    width = if (agent.level == level) 5.dp else 1.5.dp,
                                    color = if (level == AutoApproveLevel.ALL) extendedColors.danger
                                            else MaterialTheme.colorScheme.primary,
                                    shape = RoundedCornerShape(8.dp),
                                ),
                        )
                        Spacer(Modifier.width(11.dp))
                        // ALL is drawn in the danger colour in both the ring and the title,
                        // setting it apart from the other levels.
                        Text(
                            title,
                            color = if (level == AutoApproveLevel.ALL) extendedColors.danger
                                    else MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) } },
    )
}

// The command menu dialog: an alert whose scrollable body lists every slash
// command grouped by its group, each row running the command for the agent
// when clicked.

@Composable
private fun CommandMenu(
    viewModel: AppViewModel,
    agentId: String,
) = AlertDialog(
    onDismissRequest = viewModel::dismissDialog,
    confirmButton = {},
    dismissButton = {
        TextButton(onClick = viewModel::dismissDialog) {
            Text(stringResource(R.string.action_close))
        }
    },
    title = { Text(stringResource(R.string.cmd_menu_title)) },
    text = {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Text(
                stringResource(R.string.cmd_menu_body),
                style = MaterialTheme.typography.bodySmall,
                color = extendedColors.muted,
            )
            // Groups appear in SlashGroup's declaration order, each under its localized title,
            // with the commands SlashCommands.of returns for it.
            SlashGroup.entries.forEach { group ->
                Text(
                    text = stringResource(commandGroupTitle(group)),
                    style = MaterialTheme.typography.labelMedium,
                    color = extendedColors.faint,
                    modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
                )
                // A click hands the agent id and the command object to runCommand.
                SlashCommands.of(group).forEach { command ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(MaterialTheme.shapes.small)
                            .clickable { viewModel.runCommand(agentId, command) }
                            .padding(horizontal = 4.dp, vertical = 8.dp),
                    ) {
                        Column(Modifier.weight(1f)) {
                            // Commands flagged as destructive are drawn in the danger colour, all
                            // others in the primary colour.
                            Text(
                                command.command,
                                style = MonoText.medium,
                                color = if (command.destructive) extendedColors.danger else MaterialTheme.colorScheme.primary,
                            )
                            Text(
                                stringResource(commandDescription(command)),
                                style = MaterialTheme.typography.bodySmall,
                                color = extendedColors.muted,
                            )
                        }
                    }
                }
            }
        }
    },
)

// Usage sheet for one agent: context, rate windows and cost, or an
// empty-state text when no usage data is present. Shows nothing if the
// agent is no longer in the list.
@Composable
private fun UsageSheet(
    viewModel: AppViewModel,
    agentId: String,
) {
    // Collected live, so the figures refresh whenever the agent list emits a new value with new
    // usage.
    val agents by viewModel.agents.collectAsStateWithLifecycle()
    // If the agent has left the list, nothing is drawn.
    val agent = agents.firstOrNull { it.id == agentId } ?: return
    val usage = agent.usage
    // Read once per composition; the reset countdowns and the updated-since text are relative to
    // this instant and change only when the sheet recomposes.
    val now = System.currentTimeMillis()
    // No confirm button; only Close, which like an outside tap just dismisses the dialog.
    AlertDialog(
        onDismissRequest = remember(viewModel) { viewModel::dismissDialog },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = remember(viewModel) { viewModel::dismissDialog }) {
                Text(stringResource(R.string.action_close))
            }
        },
        title = { Text(stringResource(R.string.usage_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A missing usage object and one that reports itself empty both show the same
                // empty-state text.
                if (usage == null || usage.isEmpty) {
                    Text(
                        stringResource(R.string.usage_empty),
                        color = extendedColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // Context first.
                    val ctxPct = usage.remainingPercent
                    // Without a remaining percentage the context row is left out, even if token
                    // counts are known.
                    if (ctxPct != null) {
                        // The token detail needs both the used tokens and the window size; if
                        // either is null, the row has no detail line.
                        val tokens =
                            usage.contextTokens?.let { t ->
                                usage.contextWindow?.let { w ->
                                    stringResource(
                                        R.string.usage_context_tokens,
                                        UsageFormat.tokens(t),
                                        UsageFormat.tokens(w),
                                    )
                                }
                            }
                        // The value shows the remaining percentage; it turns the danger colour
                        // when isContextLow is true.
                        UsageRow(
                            title = stringResource(R.string.usage_context),
                            value = stringResource(R.string.usage_context_left, ctxPct),
                            detail = tokens,
                            alarming = usage.isContextLow,
                        )
                    }
                    // Each rate window shows its used percentage, its reset countdown from
                    // resetLabel and the danger colour when isNearLimit says so; a missing window
                    // has no row.
                    usage.fiveHour?.let { w ->
                        UsageRow(
                            title = stringResource(R.string.usage_five_hour),
                            value = stringResource(R.string.usage_used, w.usedPercent),
                            detail = resetLabel(w.resetsAtEpochSeconds, now),
                            alarming = w.isNearLimit(),
                        )
                    }
                    usage.sevenDay?.let { w ->
                        UsageRow(
                            title = stringResource(R.string.usage_seven_day),
                            value = stringResource(R.string.usage_used, w.usedPercent),
                            detail = resetLabel(w.resetsAtEpochSeconds, now),
                            alarming = w.isNearLimit(),
                        )
                    }
                    // Null, zero or negative cost shows no row. Otherwise two decimals with a
                    // literal dollar sign, using the default locale's separator: 1.234 becomes
                    // $1.23.
                    usage.costUsd?.takeIf { it > 0 }?.let { cost ->
                        UsageRow(
                            title = stringResource(R.string.usage_cost),
                            value = "\$%.2f".format(cost),
                            detail = null,
                            alarming = false,
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // Tells how many minutes ago the usage was read, measured against the same now
                    // as the countdowns.
                    Text(
                        stringResource(
                            R.string.usage_updated,
                            UsageFormat.minutesSince(usage.readAt, now),
                        ),
                        color = extendedColors.faint,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        },
    )
}

/**
 * Label for when a usage window resets: hours and minutes until then, or minutes
 * alone under an hour. Once the reset time has passed, a "done" label is shown.
 * Returns null when no reset time is known.
 */
@Composable
private fun resetLabel(resetsAtEpochSeconds: Long?, now: Long): String? {
    // The remaining time in minutes; null here means no countdown can be shown.
    val minutes = UsageFormat.minutesUntil(resetsAtEpochSeconds, now)
    // Tells two cases apart: no reset time at all gives null, so the row has no detail; a known
    // time with no countdown gives the done label.
    if (minutes == null) return if (resetsAtEpochSeconds == null) null else stringResource(R.string.usage_reset_done)
    // The minutes are split into whole hours and leftover minutes for the two string forms below.
    val (hours, m) = UsageFormat.hoursAndMinutes(minutes)
    // A split of (2, 15) uses the hours-and-minutes string with 2 and 15; a split of (0, 40) uses
    // the minutes-only string with 40.
    return when {
        hours > 0 -> stringResource(R.string.usage_resets_in_hm, hours, m)
        else -> stringResource(R.string.usage_resets_in_m, m)
    }
}

/** Title + optional muted detail on the left, the value on the right (danger-colored when alarming). */
@Composable
private fun UsageRow(title: String, value: String, detail: String?, alarming: Boolean) {
    // One row per metric: the left column takes the leftover width and the value sits at the right
    // edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            // With a null detail the left column holds only the title.
            if (detail != null) Text(detail, style = MaterialTheme.typography.labelMedium, color = extendedColors.muted)
        }
        // Only the value changes colour when alarming; the title and detail keep their normal
        // colours.
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            color = if (alarming) extendedColors.danger else MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Navigate to [destination], popping every entry above it off the back stack
 * (the destination itself stays) and not adding a second copy when it is on top.
 */
private fun NavHostController.goTo(destination: String) {
    // With a back stack of home, agents, files, calling goTo with agents pops files and, as agents
    // is then on top, does not push a second copy, leaving home, agents.
    navigate(destination) {
        // inclusive = false keeps the destination entry itself, and with it its saved state,
        // rather than replacing it with a fresh one.
        popUpTo(destination) { inclusive = false }
        launchSingleTop = true
    }
}

// Most sessions listed in the session picker.
private const val SESSION_LIST_LIMIT = 8

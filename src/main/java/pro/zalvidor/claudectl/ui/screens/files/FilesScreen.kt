/*
 * Draws the remote file browser from the view model's file state and sends every action back to
 * the view model. Results of download, upload, rename, delete and new folder come back as
 * callbacks, or as an upload outcome, and are flashed with texts resolved during composition.
 * Local state records which row is being renamed or deleted, whether the new-folder dialog is
 * open, and whether the shared progress banner belongs to an upload. Each dialog clears its own
 * flag before it calls the view model. FileRow draws one entry with its action menu, and
 * NameDialog returns a trimmed, non-blank name.
 */
package pro.zalvidor.claudectl.ui.screens.files

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.DateFormat
import java.util.Date
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.files.ByteFormat
import pro.zalvidor.claudectl.files.FileKind
import pro.zalvidor.claudectl.files.RemoteFile
import pro.zalvidor.claudectl.files.RemotePath
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.common.Mono
import pro.zalvidor.claudectl.ui.common.SegmentedRow
import pro.zalvidor.claudectl.ui.theme.extendedColors

/**
 * Remote file browser of the selected server: folders, Markdown/HTML files opened in the viewer,
 * download, upload, rename, delete and new folders. In picking mode it chooses the folder of a
 * new workspace.
 */
@Composable
fun FilesScreen(viewModel: AppViewModel, onOpenFile: (FileKind) -> Unit, onBack: () -> Unit) {
    // The fields read below are the directory, entries, filter, workspace root, picking flag,
    // running transfer, interrupted upload, loading flag and error.
    val files by viewModel.files.collectAsStateWithLifecycle()
    // A non-null outcome restarts the effect keyed on it below, which turns it into one flashed
    // message.
    val uploadOutcome by viewModel.uploadOutcome.collectAsStateWithLifecycle()
    // The progress line is shared by downloads and uploads; this tells which one it shows.
    var uploading by rememberSaveable { mutableStateOf(false) }
    // Holds the file whose rename dialog is open, and null when none is open. Plain remember means
    // a recreated screen comes back with the dialog closed, unlike the saveable upload flag.
    var renaming by remember { mutableStateOf<RemoteFile?>(null) }
    // Holds the file waiting for delete confirmation, and null when no dialog is shown.
    var deleting by remember { mutableStateOf<RemoteFile?>(null) }
    var creatingDirectory by remember { mutableStateOf(false) }

    // Resolved here with a "%s" left in them, because the callbacks that fill them are not
    // composable.
    val downloadDone = stringResource(R.string.files_download_done, "%s")
    // stringResource fills each resource with the literal "%s", so the text keeps one placeholder
    // that String.format fills later inside a non-composable callback, for example
    // downloadDone.format(file.name).
    val downloadFailed = stringResource(R.string.files_download_failed, "%s")
    val uploadDone = stringResource(R.string.files_upload_done, "%s")
    val uploadFailed = stringResource(R.string.files_upload_failed, "%s")
    val renameDone = stringResource(R.string.files_rename_done, "%s")
    val renameFailed = stringResource(R.string.files_rename_failed, "%s")
    val deleteDone = stringResource(R.string.files_delete_done, "%s")
    val deleteFailed = stringResource(R.string.files_delete_failed, "%s")
    val mkdirDone = stringResource(R.string.files_mkdir_done, "%s")
    val mkdirFailed = stringResource(R.string.files_mkdir_failed, "%s")

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        // A closed picker gives null and changes nothing.
        if (uri != null) {
            // The flag is set before the request so that the banner, once a transfer shows, reads
            // as an upload and offers cancel.
            uploading = true
            viewModel.requestUpload(uri)
        }
    }

    // Each upload outcome is flashed once, then cleared.
    LaunchedEffect(uploadOutcome) {
        // Every non-null outcome produces exactly one message, and clearing it afterwards stops
        // the same outcome from being shown again.
        val message = when (val outcome = uploadOutcome) {
            is AppViewModel.UploadOutcome.Done -> uploadDone.format(outcome.fileName)
            is AppViewModel.UploadOutcome.Failed -> uploadFailed.format(outcome.error)
            // Null means nothing to report, so a run of the effect with no outcome flashes
            // nothing.
            null -> return@LaunchedEffect
        }
        viewModel.flash(message)
        viewModel.clearUploadOutcome()
    }

    // Folders always stay, so the filter never hides the way to the files it keeps.
    val shown = files.entries.filter { files.filter == null || it.isDirectory || it.kind == files.filter }

    // The layout runs top to bottom: header controls, transfer banners, the loading bar, the error
    // line, then either the empty text or the list.
    Column(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Up is disabled once RemotePath reports the directory as the root, so browseUp is
                // never asked to go above it.
                IconButton(onClick = { viewModel.browseUp() }, enabled = !RemotePath.isAtRoot(files.directory)) {
                    Icon(Icons.Filled.ArrowUpward, contentDescription = stringResource(R.string.files_up))
                }
                // The current path takes all the width the buttons leave and may wrap to two
                // lines.
                Mono(files.directory, Modifier.weight(1f), maxLines = 2)
                val root = files.workspaceRoot
                // Offered only when the browser was opened for a workspace and has left its root.
                if (root != null && !RemotePath.isSame(root, files.directory)) {
                    TextButton(onClick = viewModel::browseWorkspaceRoot) {
                        Icon(Icons.Filled.Home, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.files_workspace_root))
                    }
                }
            }
            // The options are all (null), Markdown and HTML, in that order.
            SegmentedRow(
                options = listOf(null, FileKind.MARKDOWN, FileKind.HTML),
                selected = files.filter,
                label = { kind ->
                    stringResource(
                        when (kind) {
                            // A null kind falls to else and gets the "all" label. No other kind is
                            // offered in this row.
                            FileKind.MARKDOWN -> R.string.files_filter_md
                            FileKind.HTML -> R.string.files_filter_html
                            else -> R.string.files_filter_all
                        },
                    )
                },
                onSelect = viewModel::setFileFilter,
            )
            // This action row holds new folder and, outside picking mode, upload.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { creatingDirectory = true }) {
                    Icon(Icons.Filled.CreateNewFolder, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.files_mkdir))
                }
                // Picking mode hides upload, so only folder navigation and folder creation remain
                // while a workspace folder is chosen.
                if (!files.picking) {
                    TextButton(onClick = { picker.launch(arrayOf("*/*")) }) {
                        Icon(Icons.Filled.FileUpload, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.files_upload))
                    }
                }
            }
            // The hint and the choose button show only while a folder is being picked for a new
            // workspace.
            if (files.picking) {
                Text(
                    stringResource(R.string.files_pick_hint),
                    color = extendedColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The folder goes into the new-workspace dialog, which shows over the screen the
                // browser was opened from.
                Button(
                    onClick = {
                        viewModel.openWorkspaceDialog(files.directory, fromBrowser = true)
                        viewModel.setPickingMode(false)
                        onBack()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.files_pick_choose)) }
            }
        }

        // The banner shows while a transfer is running. Its wording and its cancel button depend
        // on the local upload flag, not on the transfer itself.
        files.download?.let { transfer ->
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The text takes the file name and the percent. The flag reflects the last
                    // transfer started from this screen: true from the picker or resume, false
                    // from a download.
                    Text(
                        stringResource(
                            if (uploading) R.string.files_uploading else R.string.files_downloading,
                            transfer.fileName,
                            transfer.percent,
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    // Only an upload can be cancelled.
                    if (uploading) {
                        TextButton(onClick = viewModel::cancelUpload) { Text(stringResource(R.string.action_cancel)) }
                    }
                }
                // The lambda form reads the fraction when the bar is drawn, so progress updates do
                // not need the surrounding row to recompose.
                LinearProgressIndicator(progress = { transfer.fraction }, modifier = Modifier.fillMaxWidth())
            }
        }

        // An upload that stopped part way names the file, the bytes already sent (formatted by
        // ByteFormat) and the error. Close drops it, and resume restarts it.
        files.interruptedUpload?.let { interrupted ->
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                Text(
                    stringResource(
                        R.string.files_upload_interrupted,
                        interrupted.pending.fileName,
                        ByteFormat.format(interrupted.transferred),
                        interrupted.error,
                    ),
                    color = extendedColors.danger,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = viewModel::dismissInterruptedUpload) { Text(stringResource(R.string.action_close)) }
                    // Set before resuming for the same reason as in the picker callback: the
                    // banner must label the resumed transfer as an upload.
                    TextButton(onClick = {
                        uploading = true
                        viewModel.resumeInterruptedUpload()
                    }) { Text(stringResource(R.string.files_upload_resume)) }
                }
            }
        }

        // The bar has no progress value, so it runs indeterminate while the listing loads.
        if (files.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        files.error?.let { error ->
            // Only the "not connected" code is localised; other errors are shown as they come.
            Text(
                text = if (error == AppViewModel.NOT_CONNECTED) stringResource(R.string.files_no_connection) else error,
                color = extendedColors.danger,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }

        // The empty text appears only when nothing is shown and there is no load or error. For
        // example, a Markdown filter on a folder that holds only HTML files and no subfolders
        // leaves nothing to show.
        if (shown.isEmpty() && !files.loading && files.error == null) {
            Text(
                text = stringResource(R.string.files_empty),
                color = extendedColors.muted,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(20.dp),
            )
        } else {
            // The listing comes sorted with folders first. Paths are unique within a folder, so
            // they key the rows.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 4.dp),
            ) {
                // Download first sets the upload flag to false so the banner reads as a download.
                // Rename and delete only store the file, which opens their dialogs.
                items(shown, key = { it.path }) { file ->
                    FileRow(
                        file = file,
                        onOpen = {
                            when {
                                // Opening a folder browses into it, and the listing for that path
                                // replaces this one.
                                file.isDirectory -> viewModel.browse(file.path)
                                // The viewer is loaded first and then calls back with the kind,
                                // which picks the screen to navigate to. Files of kind OTHER do
                                // nothing here, and their rows are not clickable anyway.
                                file.kind != FileKind.OTHER -> viewModel.openViewer(file) { kind -> onOpenFile(kind) }
                            }
                        },
                        onDownload = {
                            uploading = false
                            viewModel.download(file) { ok, error ->
                                viewModel.flash(if (ok) downloadDone.format(file.name) else downloadFailed.format(error))
                            }
                        },
                        onRename = { renaming = file },
                        onDelete = { deleting = file },
                    )
                }
            }
        }
    }

    // The dialog is seeded with the current name. The confirmed name arrives already trimmed, so "
    // notes.md " compared with "notes.md" is unchanged and skips the call.
    renaming?.let { file ->
        NameDialog(
            title = stringResource(R.string.files_rename),
            label = stringResource(R.string.files_rename_label),
            initial = file.name,
            confirm = stringResource(R.string.files_rename),
            onConfirm = { name ->
                renaming = null
                // An unchanged name needs no call to the server.
                if (name != file.name) {
                    // A null error is shown as an empty string, so the failure text is still
                    // formatted.
                    viewModel.renameFile(file, name) { ok, error ->
                        viewModel.flash(if (ok) renameDone.format(name) else renameFailed.format(error.orEmpty()))
                    }
                }
            },
            onDismiss = { renaming = null },
        )
    }

    // The title names the file, and the body warns differently for a folder than for a file.
    // Confirm clears the dialog before deleting, so it cannot be pressed twice.
    deleting?.let { file ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(stringResource(R.string.files_delete_title, file.name)) },
            text = {
                Text(stringResource(if (file.isDirectory) R.string.files_delete_dir_body else R.string.files_delete_file_body))
            },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    viewModel.deleteFile(file) { ok, error ->
                        viewModel.flash(if (ok) deleteDone.format(file.name) else deleteFailed.format(error.orEmpty()))
                    }
                }) { Text(stringResource(R.string.action_delete), color = extendedColors.danger) }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }

    // The new-folder dialog starts blank, so confirm stays disabled until a name is typed. The
    // name is created in the current directory by the view model.
    if (creatingDirectory) {
        // The flag is cleared on confirm before the request, so the dialog is gone while the
        // server works.
        NameDialog(
            title = stringResource(R.string.files_mkdir),
            label = stringResource(R.string.files_mkdir_label),
            initial = "",
            confirm = stringResource(R.string.action_create),
            onConfirm = { name ->
                creatingDirectory = false
                viewModel.createDirectory(name) { ok, error ->
                    viewModel.flash(if (ok) mkdirDone.format(name) else mkdirFailed.format(error.orEmpty()))
                }
            },
            onDismiss = { creatingDirectory = false },
        )
    }
}

/** One entry: tap opens a folder or a Markdown/HTML file; the menu holds the file actions. */
@Composable
private fun FileRow(
    file: RemoteFile,
    onOpen: () -> Unit,
    onDownload: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // Each row keeps its own menu flag, so opening one row's menu does not affect the others.
    var menu by remember { mutableStateOf(false) }
    // This repeats the condition handled by onOpen, so a row is tappable, with a ripple, only when
    // tapping it does something.
    val opens = file.isDirectory || file.kind != FileKind.OTHER
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (opens) Modifier.clickable(onClick = onOpen) else Modifier)
            .padding(start = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Folders get the primary tint, and all other entries get the muted tint.
        Icon(
            if (file.isDirectory) Icons.Filled.Folder else Icons.Filled.Description,
            contentDescription = null,
            tint = if (file.isDirectory) MaterialTheme.colorScheme.primary else extendedColors.muted,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(file.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
            // Seconds are multiplied by 1000 because Date takes milliseconds; 90 becomes 90000.
            // The format is short date and time in the default locale.
            val date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(Date(file.modifiedEpochSeconds * 1000))
            // Folders show only the date. Files show the size formatted by ByteFormat together
            // with the date.
            Text(
                text = if (file.isDirectory) date else stringResource(R.string.files_meta, ByteFormat.format(file.sizeBytes), date),
                color = extendedColors.faint,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The Box anchors the dropdown to the menu button.
        Box {
            IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, contentDescription = null) }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Folders are not downloaded; a folder is deleted with everything in it.
                if (!file.isDirectory) {
                    // The download entry appears only for files.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.md_save_downloads)) },
                        onClick = { menu = false; onDownload() },
                    )
                }
                // Each item closes the menu before running its action, so the menu is not left
                // open behind a dialog.
                DropdownMenuItem(text = { Text(stringResource(R.string.files_rename)) }, onClick = { menu = false; onRename() })
                DropdownMenuItem(text = { Text(stringResource(R.string.action_delete)) }, onClick = { menu = false; onDelete() })
            }
        }
    }
}

/** A dialog asking for one name; confirm stays off while the name is blank. */
@Composable
private fun NameDialog(
    title: String,
    label: String,
    initial: String,
    confirm: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The initial value is read only when the dialog enters composition. Since callers remove the
    // dialog on close, every opening starts again from its initial name.
    var name by remember { mutableStateOf(initial) }
    // Confirm passes the trimmed text: "  " keeps the button disabled, and " docs " is confirmed
    // as "docs".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(label) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

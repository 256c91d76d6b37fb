package pro.zalvidor.claudectl.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.di.AppContainer
import pro.zalvidor.claudectl.domain.Workspace
import pro.zalvidor.claudectl.files.RemoteFile
import pro.zalvidor.claudectl.files.RemotePath
import pro.zalvidor.claudectl.screen.DisplayInfo
import pro.zalvidor.claudectl.screen.ScreenUiState
import pro.zalvidor.claudectl.screen.ScreenViewer
import pro.zalvidor.claudectl.ssh.SftpClient

@Suppress("TooManyFunctions")
class AppViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * This counter supplies ExecEntry ids and is never reset during the view model's life.
     */
    private var execCounter = 0L

    private var uploadJob: Job? = null

    /**
     * Collection of the store continues for 5 s after the last collector leaves. openExec reads
     * only the cached value.
     */
    private val workspaces: StateFlow<List<Workspace>> = container.connectionStore.all.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )

    private val _files = MutableStateFlow(FilesUiState())

    private val _uploadOutcome = MutableStateFlow<UploadOutcome>(UploadOutcome.None)

    private val _exec = MutableStateFlow(ExecUiState())
    val exec: StateFlow<ExecUiState> = _exec.asStateFlow()

    private val screenViewer = ScreenViewer()

    val screen: StateFlow<ScreenUiState> = screenViewer.state

    val displays: StateFlow<Map<String, DisplayInfo>> = screenViewer.displays

    /** Starts an upload to the current directory, asks before overwriting. */
    fun requestUpload(uri: Uri) {
        val connection = currentConnection
        if (connection == null) {
            // The file name is empty because the uri has not been described yet.
            _uploadOutcome.value = UploadOutcome.Failed("", "not connected")
            return
        }
        val source = container.uploadSource
        // Keep the grant: a copy that dies mid-flight is resumed from a uri reopened later.
        source.persist(uri)
        runCatching { source.describe(uri) }
            .onFailure { error ->
                _uploadOutcome.value = UploadOutcome.Failed("", error.message ?: error.javaClass.simpleName)
                // This is a non-local return through the inline onFailure, so it leaves
                // requestUpload.
                return
            }
            .onSuccess { described ->
                val pending = PendingUpload(
                    uri = uri,
                    fileName = described.name,
                    sizeBytes = described.sizeBytes,
                    targetPath = RemotePath.child(_files.value.directory, described.name),
                )
                viewModelScope.launch {
                    val existing = runCatching {
                        SftpClient(connection).stat(pending.targetPath)
                    }.getOrNull()
                    // A failed stat, such as a missing file, counts as no conflict. A directory
                    // with the same name is not offered for overwrite either.
                    if (existing != null && !existing.isDirectory) {
                        showDialog(AppDialog.UploadConflict(pending, existing.sizeBytes))
                    } else {
                        startUpload(pending, resume = false)
                    }
                }
            }
    }

    /**
     * Starts or resumes a copy to the server, shown on the same progress line as a
     * download.
     *
     * A copy that fails for any reason other than cancellation is kept as an
     * interruption record, from which it can be resumed.
     */
    fun startUpload(pending: PendingUpload, resume: Boolean) {
        val connection = currentConnection
        if (connection == null) {
            _uploadOutcome.value = UploadOutcome.Failed(pending.fileName, "not connected")
            return
        }
        dismissDialog()
        // Only one copy runs at a time. Starting another cancels the one in flight, and a
        // cancelled copy leaves no interruption record.
        uploadJob?.cancel()
        _files.update {
            it.copy(
                download = DownloadUiState(pending.fileName, 0L, pending.sizeBytes),
                interruptedUpload = null,
            )
        }
        // Updated from the progress callback and read after the copy ends. It holds the last
        // amount reported, or 0 if the copy failed before any progress.
        var sentBytes = 0L
        uploadJob = viewModelScope.launch {
            val outcome = runCatching {
                val source = container.uploadSource.open(pending.uri)
                    ?: error("cannot open ${pending.fileName}")
                source.use { stream ->
                    SftpClient(connection).upload(stream, pending.targetPath, pending.sizeBytes, resume) { transferred, totalBytes ->
                        sentBytes = transferred
                        _files.update {
                            it.copy(download = DownloadUiState(pending.fileName, transferred, totalBytes))
                        }
                    }
                }
            }
            // A dead connection throws like any other failure; only cancellation means
            // the user stopped it and must not be offered up as "interrupted".
            val failure = outcome.exceptionOrNull()
            // The java.util.concurrent type matches coroutine cancellation because kotlinx's
            // CancellationException is an alias of it on the JVM. A dropped connection does not
            // throw it, so it still counts as a failure.
            val cancelled = failure is CancellationException
            _files.update {
                it.copy(
                    download = null,
                    interruptedUpload = if (failure != null && !cancelled) {
                        InterruptedUpload(pending, sentBytes, failure.message ?: failure.javaClass.simpleName)
                    } else {
                        null
                    },
                )
            }
            when {
                outcome.isSuccess -> _uploadOutcome.value = UploadOutcome.Done(pending.fileName)
                cancelled -> Unit
                else -> _uploadOutcome.value = UploadOutcome.Failed(pending.fileName, failure?.message.orEmpty())
            }
            AppLog.d("ssh") { "upload ${pending.fileName} -> ${pending.targetPath}: ${if (outcome.isSuccess) "ok" else "failed at $sentBytes: ${failure?.message}"}" }
            // The listing is refreshed after every outcome, including cancellation, so a partial
            // file shows up.
            browse(_files.value.directory)
        }
    }

    /** Resumes the last interrupted copy. Without bytes on the server it starts fresh. */
    fun resumeInterruptedUpload() {
        val interrupted = _files.value.interruptedUpload ?: return
        // A record with 0 bytes sent starts over rather than appending to a file that may not
        // exist.
        startUpload(interrupted.pending, resume = interrupted.transferred > 0)
    }

    /** Drops the interruption record without touching the partial file on the server. */
    fun dismissInterruptedUpload() {
        _files.update { it.copy(interruptedUpload = null) }
    }

    /** Renames [file] to [newName], which names the result inside the same directory. */
    fun renameFile(file: RemoteFile, newName: String, onFinished: (Boolean, String?) -> Unit) {
        val connection = currentConnection
        if (connection == null) {
            onFinished(false, "not connected")
            return
        }
        // The new name is resolved against the file's own parent, not the directory being browsed.
        val target = RemotePath.child(RemotePath.parent(file.path), newName)
        viewModelScope.launch {
            val outcome = runCatching { SftpClient(connection).rename(file.path, target) }
            if (outcome.isSuccess) browse(_files.value.directory)
            onFinished(outcome.isSuccess, outcome.exceptionOrNull()?.message)
        }
    }

    /** Deletes [file] on the server. */
    fun deleteFile(file: RemoteFile, onFinished: (Boolean, String?) -> Unit) {
        val connection = currentConnection
        if (connection == null) {
            onFinished(false, "not connected")
            return
        }
        viewModelScope.launch {
            val outcome = runCatching { SftpClient(connection).delete(file) }
            if (outcome.isSuccess) browse(_files.value.directory)
            onFinished(outcome.isSuccess, outcome.exceptionOrNull()?.message)
        }
    }

    /** Cancels the upload in flight and clears its progress line. */
    fun cancelUpload() {
        uploadJob?.cancel()
        // The progress line clears at once, without waiting for the cancelled job to finish.
        _files.update { it.copy(download = null) }
    }

    /** Creates a folder inside the current directory. */
    fun createDirectory(name: String, onFinished: (Boolean, String?) -> Unit) {
        val connection = currentConnection
        if (connection == null) {
            onFinished(false, "not connected")
            return
        }
        val created = RemotePath.child(_files.value.directory, name)
        viewModelScope.launch {
            val outcome = runCatching { SftpClient(connection).mkdir(created) }
            if (outcome.isSuccess) browse(_files.value.directory)
            onFinished(outcome.isSuccess, outcome.exceptionOrNull()?.message)
        }
    }

    /**
     * Opens the console, optionally pointed at [directory].
     *
     * Defaults to the console's current directory when it isn't the home directory,
     * otherwise to the first configured workspace, otherwise to the home directory.
     */
    fun openExec(directory: String? = null) {
        // The first non-null value wins. For example, a console still at "~" with workspaces
        // [/srv/app] opens at /srv/app, while a console at /tmp stays at /tmp.
        val defaultDirectory = directory
            ?: _exec.value.directory.takeUnless { it == "~" }
            ?: workspaces.value.firstOrNull()?.path
            ?: "~"
        _exec.update { it.copy(directory = defaultDirectory) }
    }

    /** Runs [command] in [directory] on the current SSH connection and records it in the history. */
    fun runCommand(directory: String, command: String) {
        val connection = currentConnection
        // Pre-increment makes ids start at 1 and rise with each call. The start time is taken
        // before the run, and tookMillis is measured from it.
        val entry = ExecEntry(++execCounter, directory, command, timeMillis = System.currentTimeMillis())
        if (connection == null) {
            _exec.update {
                it.copy(directory = directory, history = listOf(entry.copy(error = "not connected")) + it.history)
            }
            return
        }
        _exec.update {
            it.copy(directory = directory, running = true, history = listOf(entry) + it.history)
        }
        viewModelScope.launch {
            val outcome = runCatching {
                val exec = ExecSession(connection)
                try {
                    exec.run(directory, command) { line ->
                        _exec.update {
                            // New entries are prepended, so index 0 is the newest entry. Output
                            // lines are appended to that entry only.
                            it.copy(history = listOf(it.history[0].withLine(line)) + it.history.drop(1))
                        }
                    }
                } finally {
                    // The session is closed on success, failure and cancellation alike.
                    exec.close()
                }
            }
            _exec.update {
                it.copy(
                    running = false,
                    history = listOf(
                        it.history[0].copy(
                            result = outcome.getOrNull(),
                            error = outcome.exceptionOrNull()?.message,
                            tookMillis = System.currentTimeMillis() - entry.timeMillis,
                        ),
                    ) + it.history.drop(1),
                )
            }
            // A cancelled command is still recorded in the history with its error, but it is not
            // logged.
            if (outcome.isFailure && outcome.exceptionOrNull() !is CancellationException) {
                AppLog.d("ssh") { "exec failed: $command: ${outcome.exceptionOrNull()}" }
            }
        }
    }

    val screenBitmap: Bitmap? get() = screenViewer.bitmap

    companion object {
        /**
         * Every requested class gets an AppViewModel, so this factory is only valid for
         * AppViewModel.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = AppViewModel(container) as T
        }
    }
}

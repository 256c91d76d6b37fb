package pro.zalvidor.claudectl.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.di.AppContainer
import pro.zalvidor.claudectl.domain.Rule
import pro.zalvidor.claudectl.domain.RuleKind
import pro.zalvidor.claudectl.domain.Workspace
import pro.zalvidor.claudectl.files.FileKind
import pro.zalvidor.claudectl.files.RemoteFile
import pro.zalvidor.claudectl.files.RemotePath

/** ViewModel behind the screens, backed by the [AppContainer]. */
class AppViewModel(private val container: AppContainer) : ViewModel() {
    private val _selectedProfileId = MutableStateFlow<String?>(null)
    private val workspaces: StateFlow<List<Workspace>>

    private val _selectedAgentId = MutableStateFlow<String?>(null)

    private val _stoppingSessions = MutableStateFlow<Set<String>>(emptySet())
    fun applyLevel(agentId: String?, level: AutoApproveLevel, biometricConfirmed: Boolean = false) {
        // Without a selected profile the level is silently not applied; a null agentId applies it
        // with no agent.
        val profileId = selectedProfile?.id ?: return
        val agent = agentId?.let { container.agentManager.agentById(it) }
        viewModelScope.launch {
            applyLevel(
                container = container,
                profileId = profileId,
                agentId = agentId,
                agent = agent,
                level = level,
                biometricConfirmed = biometricConfirmed,
            )
        }
    }

    /**
     * Stops the dialog's agent gracefully and starts it again in the same workspace, resumed,
     * at the level chosen in the dialog.
     */
    fun restartForLevel(dialog: AppDialog.RestartForLevel, onStarted: (Agent) -> Unit = {}) {
        val agent = container.agentManager.agentById(dialog.agentId)
        val workspace = agent?.let { running -> workspaces.value.firstOrNull { it.id == running.workspaceId } }
        // A dialog for an agent that is gone, or whose workspace is no longer listed, is only
        // dismissed and nothing is restarted.
        if (agent == null || workspace == null) {
            dismissDialog()
            return
        }
        viewModelScope.launch {
            dismissDialog()
            // The agent is marked as stopping only for the stop itself, and the finally clears the
            // mark even if stopGracefully throws, so the session is never left shown as stopping.
            _stoppingSessions.update { it + agent.id }
            try {
                container.agentManager.stopGracefully(agent.id)
            } finally {
                _stoppingSessions.update { it - agent.id }
            }
            // Hand the selection to another agent before the replacement is started.
            if (_selectedAgentId.value == agent.id) {
                // With no other agent in the list, the selection becomes null.
                selectAgent(agents.value.firstOrNull { it.id != agent.id }?.id)
            }
            startAgent(workspace, resume = true, level = dialog.level, onStarted = onStarted)
        }
    }

    /** Add a rule to the selected profile and report whether it was stored. */
    fun addRule(
        kind: RuleKind,
        pattern: String,
        onResult: (Boolean) -> Unit,
    ) {
        // Without a selected profile this returns before launching, so onResult is never called
        // and callers must not wait on it.
        val profileId = _selectedProfileId.value ?: return
        viewModelScope.launch {
            when (container.ruleRepository.add(profileId, kind, pattern)) {
                is Ok -> onResult(true)
                is Err -> onResult(false)
            }
        }
    }

    fun removeRule(rule: Rule) {
        viewModelScope.launch { container.ruleRepository.remove(rule.id) }
    }

    fun clearJournal() {
        viewModelScope.launch { container.journalRepository.clear() }
    }

    private val _files = MutableStateFlow(FilesUiState())
    private var downloadJob: Job? = null

    private val _uploadOutcome = MutableStateFlow<UploadOutcome?>(null)
    val uploadOutcome: StateFlow<UploadOutcome?> = _uploadOutcome.asStateFlow()

    /**
     * Open the browser at [directory], or at the first workspace's path (or `~`) when none is
     * given. [picking] opens it in picking mode.
     */
    fun openFiles(
        directory: String? = null,
        picking: Boolean = false,
    ) {
        // Falls back to the first workspace's path, then to the home shorthand, so there is always
        // a start directory.
        val start = directory ?: workspaces.value.firstOrNull()?.path ?: "~"
        // Clearing workspaceRoot here makes browseWorkspaceRoot a no-op until the browser is
        // opened for an agent.
        _files.update { it.copy(picking = picking, workspaceRoot = null, originAgentId = null) }
        browse(start)
    }

    /**
     * Open the browser for [agent], rooted in that agent's workspace: at the last remembered
     * directory when it lies inside the workspace, otherwise at the workspace root itself.
     */
    fun openFilesForAgent(agent: Agent) {
        val remembered =
            container.browserLocations
                .lastDirectory(agent.workspaceId)
                ?.takeIf { RemotePath.isInside(agent.path, it) }
        _files.update {
            it.copy(
                picking = false,
                workspaceRoot = agent.path,
                originAgentId = agent.workspaceId,
            )
        }
        AppLog.d("files") {
            "browser for \"${agent.name}\": ${remembered ?: agent.path}" +
                (if (remembered != null) " (remembered)" else "")
        }
        browse(remembered ?: agent.path)
    }

    /** Re-root the browser at the workspace it was opened from. */
    fun browseWorkspaceRoot() {
        _files.value.workspaceRoot?.let(::browse)
    }

    fun browse(directory: String) {
        val connection = currentConnection
        // Without a connection no listing is tried: the entries are emptied and the error is shown
        // for the requested directory.
        if (connection == null) {
            _files.update {
                it.copy(
                    directory = directory,
                    entries = emptyList(),
                    error = "not connected",
                )
            }
            return
        }
        // The old entries stay visible while the new listing loads; only the error is cleared.
        _files.update { it.copy(directory = directory, loading = true, error = null) }
        viewModelScope.launch {
            when (val result = container.fileBrowser.list(connection, directory)) {
                is Ok -> {
                    _files.update { it.copy(loading = false, error = null, entries = result.value) }
                    AppLog.d("files") { "browse $directory -> ${result.value.size} entries" }
                }
                is Err -> {
                    // On failure the previous entries are kept and only the error and loading flag
                    // change.
                    _files.update { it.copy(loading = false, error = result.error) }
                    AppLog.w("files") { "browse $directory -> ${result.error}" }
                }
            }
        }
    }

    fun browseUp() = browse(RemotePath.parent(_files.value.directory))

    fun setFileFilter(kind: FileKind?) {
        _files.update { it.copy(filter = kind) }
    }

    fun setPickingMode(picking: Boolean) {
        _files.update { it.copy(picking = picking) }
    }

    /**
     * Download [file] through the download store, tracking progress in the files state and
     * cancelling a download already under way.
     */
    fun download(
        file: RemoteFile,
        onFinished: (ok: Boolean, error: String) -> Unit,
    ) {
        val connection = currentConnection ?: return
        // Only one download runs at a time; starting another cancels the one under way.
        downloadJob?.cancel()
        _files.update {
            it.copy(
                download = DownloadUiState(file.name, bytesRead = 0, totalBytes = file.sizeBytes),
            )
        }
        downloadJob =
            viewModelScope.launch {
                val outcome =
                    container.downloadStore.save(file.name) { sink ->
                        container.fileBrowser.download(connection, file.path) { read, total ->
                            _files.update { state ->
                                state.copy(
                                    download =
                                        state.download?.copy(
                                            bytesRead = read,
                                            totalBytes = total ?: file.sizeBytes,
                                        ),
                                )
                            }
                            sink(read, total)
                        }
                    }
                // Progress is cleared after every save, successful or not; on success the error
                // passed on is an empty string.
                _files.update { it.copy(download = null) }
                onFinished(outcome.isSuccess, outcome.exceptionOrNull()?.message ?: "")
            }
    }

    fun clearUploadOutcome() {
        _uploadOutcome.value = null
    }

}

package pro.zalvidor.claudectl.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.di.AppContainer
import pro.zalvidor.claudectl.domain.Workspace
import pro.zalvidor.claudectl.ssh.ConnectionStatus
import pro.zalvidor.claudectl.ssh.HostLoad
import pro.zalvidor.claudectl.ssh.HostLoadProbe

// Part 4 of 10 of the AppViewModel class. This part holds the host-load
// watching and refreshing, workspace draft updates, workspace creation, and the
// workspace and agent delete requests.
// Members used here but declared in other parts:
//   fun showDialog(dialog: AppDialog)
//   fun dismissDialog()
//   fun flash(message: String)
//   val duplicateWorkspaceMessage: String
class AppViewModel(private val container: AppContainer) : ViewModel() {
    private var hostLoadJob: Job? = null
    private var hostLoadWatchers = 0

    var startsAgentAfterWorkspace: Boolean = false
        private set

    // Assigned in the init block.
    private val _selectedProfileId: MutableStateFlow<String?>
    private val workspaces: StateFlow<List<Workspace>>
    private val connectionStatus: StateFlow<ConnectionStatus>
    private val agents: StateFlow<List<Agent>>
    private val _hostLoad: MutableStateFlow<Map<String, HostLoad>>
    private val _files: MutableStateFlow<FilesUiState>
    private val _workspaceDraft: MutableStateFlow<WorkspaceDraft>

    companion object {
        fun factory(container: AppContainer): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = AppViewModel(container) as T
            }
    }

    // Each caller registers as a watcher; the polling job is shared and runs while any watcher remains.
    fun watchHostLoad() {
        hostLoadWatchers++
        if (hostLoadJob?.isActive == true) return
        hostLoadJob = viewModelScope.launch {
            while (isActive) {
                refreshHostLoad()
                // A reading is taken before the first wait, so data shows up right away and then
                // every 10 seconds.
                delay(10_000L)
            }
        }
    }

    fun stopWatchingHostLoad() {
        // Extra stop calls leave the count at zero rather than negative, so a later watch still
        // starts polling.
        hostLoadWatchers = (hostLoadWatchers - 1).coerceAtLeast(0)
        if (hostLoadWatchers > 0) return
        hostLoadJob?.cancel()
        hostLoadJob = null
    }

    private suspend fun refreshHostLoad() {
        // The connected set is read once per pass. Hosts that connect during a pass are picked up
        // on the next one.
        val connected = connectionStatus.value.usableIds
        // Drop loads of hosts that are no longer connected.
        _hostLoad.update { loads -> loads.filterKeys { it in connected } }
        for (id in connected) {
            val connection = container.connectionManager.connectionFor(id) ?: continue
            // A failed exec skips only that host and keeps its previous reading. The loop goes on
            // to the other hosts.
            val result = runCatching {
                // LC_ALL=C keeps number formats independent of the host locale. Each output line
                // starts with a keyword, and errors go to /dev/null so they stay out of the parsed
                // output.
                connection.exec(
                    "export LC_ALL=C; echo \"load $(cat /proc/loadavg 2>/dev/null)\"; echo \"cpus $(nproc 2>/dev/null)\"; awk '/^MemTotal:|^MemAvailable:/ {print \"mem\", $1, $2}' /proc/meminfo 2>/dev/null; echo \"disk $(df -Pk \"\$HOME\" 2>/dev/null | tail -1)\"; echo \"uptime $(cat /proc/uptime 2>/dev/null)\"",
                )
            }.getOrNull() ?: continue
            val load = HostLoadProbe.parse(result.stdout, System.currentTimeMillis())
            // An empty parse result removes the host's entry instead of leaving stale data.
            _hostLoad.update { if (load.isEmpty()) it - id else it + (id to load) }
        }
    }

    fun updateWorkspaceDraft(block: (WorkspaceDraft) -> WorkspaceDraft) {
        _workspaceDraft.update(block)
    }

    fun openWorkspaceDialog(path: String = "", thenStartAgent: Boolean? = null) {
        val profileId = _selectedProfileId.value ?: return
        // When the argument is null, the earlier choice is kept.
        if (thenStartAgent != null) {
            startsAgentAfterWorkspace = thenStartAgent
        }
        _workspaceDraft.value = WorkspaceDraft(path)
        showDialog(AppDialog.NewWorkspace(profileId))
    }

    fun addWorkspace(onAdded: (Workspace) -> Unit = {}) {
        val profileId = _selectedProfileId.value ?: return
        // The draft is read before launching, so edits made after this call don't change what gets
        // added.
        val draft = _workspaceDraft.value
        viewModelScope.launch {
            val created = container.profileRepository.addWorkspace(profileId, draft.path, draft.level, draft.model)
            if (created == null) {
                // The repository returns null when the workspace already exists.
                flash(duplicateWorkspaceMessage)
                return@launch
            }
            // On a duplicate, the dialog stays open.
            dismissDialog()
            _files.update { it.copy(pickingFolder = false) }
            onAdded(created)
        }
    }

    fun requestDeleteWorkspace(workspace: Workspace) {
        // Only the first matching agent's name is shown.
        val running = agents.value.firstOrNull { it.workspaceId == workspace.id }
        showDialog(AppDialog.DeleteWorkspace(workspace, running?.name))
    }

    fun requestDeleteAgent(agent: Agent) {
        val workspace = workspaces.value.firstOrNull { it.id == agent.workspaceId }
        if (workspace == null) {
            // An agent without a known workspace is stopped right away.
            viewModelScope.launch { container.agentManager.stop(agent.id) }
            return
        }
        showDialog(AppDialog.DeleteWorkspace(workspace, agent.name))
    }
}

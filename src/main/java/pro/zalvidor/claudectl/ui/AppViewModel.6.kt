package pro.zalvidor.claudectl.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.agent.StopOutcome
import pro.zalvidor.claudectl.agent.WorkspaceNaming
import pro.zalvidor.claudectl.di.AppContainer
import pro.zalvidor.claudectl.domain.Workspace

class AppViewModel(private val container: AppContainer) : ViewModel() {

    private lateinit var selectedProfileId: StateFlow<String?>

    lateinit var workspaces: StateFlow<List<Workspace>>
        private set
    lateinit var agents: StateFlow<List<Agent>>
        private set

    private val _selectedAgentId = MutableStateFlow<String?>(null)

    /** Ids of agents whose stop is still in flight. */
    private lateinit var _stoppingSessions: MutableStateFlow<Set<String>>

    /** Stops each lost session and starts it again in its workspace. */
    fun resumeLostAgents(dialog: AppDialog.SessionsLost) {
        viewModelScope.launch {
            dismissDialog()
            // Workspaces are read once, so every lost agent is matched against the same list even
            // if it changes while stops are running.
            val snapshot = workspaces.value
            dialog.agents.forEach { lost ->
                container.agentManager.stop(lost.id)
                // A lost agent whose workspace is not in that list is stopped but not restarted.
                snapshot.find { it.id == lost.workspaceId }?.let { ws ->
                    this@AppViewModel.startAgent(ws, resume = true)
                }
            }
        }
    }

    /** "Start a new session instead": stops every lost session without resuming it. */
    fun forgetLostAgents(dialog: AppDialog.SessionsLost) {
        viewModelScope.launch {
            dismissDialog()
            dialog.agents.forEach { container.agentManager.stop(it.id) }
        }
    }

    /** Step one — open the session picker for a workspace that has prior sessions. */
    fun pickSessionToResume(workspace: Workspace, onStarted: (Agent) -> Unit = {}) {
        // This is captured before the launch, so both busyWith and the session filter use the live
        // agents at the time of the call. Paths are normalised so two spellings of the same path
        // still match.
        val here = agents.value
            .filter { !it.isShell }
            .filter {
                it.profileId == workspace.profileId &&
                    WorkspaceNaming.normalisePath(it.path) == WorkspaceNaming.normalisePath(workspace.path)
            }
        val busyWith = here.firstOrNull()?.name
        // The picker opens at once in a loading state and is replaced when the list arrives.
        showDialog(AppDialog.PickSession(workspace, listLoading = true, busyWith = busyWith))

        viewModelScope.launch {
            runCatching {
                container.agentManager
                    .listWorkspaceSessions(workspace.profileId, workspace.path)
                    // Skip sessions that are already open as live agents in this workspace.
                    .filterNot { session -> here.any { it.sessionId == session.id } }
            }
                .onSuccess { list ->
                    showDialog(AppDialog.PickSession(workspace, sessions = list, busyWith = busyWith))
                    // With no sessions left to resume, a fresh agent starts without force.
                    if (list.isEmpty()) startAgent(workspace, false, onStarted = onStarted)
                }
                .onFailure {
                    // On failure the picker stays open with loadFailed set and no agent is
                    // started.
                    showDialog(
                        AppDialog.PickSession(
                            workspace,
                            sessions = emptyList(),
                            busyWith = busyWith,
                            loadFailed = true,
                        ),
                    )
                }
        }
    }

    /** Step two — resume the chosen session. */
    fun resumeSession(
        workspace: Workspace,
        sessionId: String,
        force: Boolean = false,
        onStarted: (Agent) -> Unit = {},
    ) {
        dismissDialog()
        startAgent(workspace, force, sessionId = sessionId, onStarted = onStarted)
    }

    // ── Rename agent ─────────────────────────────────────────────────────────────
    fun requestRenameAgent(agent: Agent) {
        val ws = workspaces.value.find { it.id == agent.workspaceId }

        val sameWorkspace = agents.value.filter { it.workspaceId == agent.workspaceId }.sortedBy { it.id }
        // This is the 1-based position by id. For ids a, b and c, agent b gets 2. An agent missing
        // from the list gets 0.
        val number = sameWorkspace.indexOfFirst { it.id == agent.id } + 1
        val defaultName = WorkspaceNaming.agentName(ws?.name ?: agent.name, number)
        showDialog(AppDialog.RenameAgent(agent, defaultName = defaultName))
    }

    fun renameAgent(agent: Agent, name: String, generatedName: String) {
        dismissDialog()
        container.agentManager.rename(agent.id, name, generatedName)
    }

    fun stopAgent(agent: Agent, onFinished: (forced: Boolean) -> Unit = {}) {
        viewModelScope.launch {
            _stoppingSessions.update { it + agent.id }
            // The finally clears the stopping mark even if the stop throws. If it throws, the
            // selection is not moved and onFinished is not called.
            val forced = try {
                container.agentManager.stopGracefully(agent.id) == StopOutcome.FORCED
            } finally {
                _stoppingSessions.update { it - agent.id }
            }
            // Move the selection off the stopped agent.
            if (_selectedAgentId.value == agent.id) {
                // If no other agent exists, the selection becomes null.
                selectAgent(this@AppViewModel.agents.value.firstOrNull { it.id != agent.id }?.id)
            }
            onFinished(forced)
        }
    }

    /** Asks to confirm stopping every agent on the currently-selected server. */
    fun requestStopSessions() {
        val selectedAgents = agentsOfSelectedServer()
        // No dialog is shown when no profile is selected or it has no agents.
        if (selectedAgents.isEmpty()) return
        showDialog(AppDialog.StopSessions(selectedAgents))
    }

    private fun agentsOfSelectedServer(): List<Agent> {
        val profile = selectedProfileId.value ?: return emptyList()
        return agents.value.filter { it.profileId == profile }
    }
}

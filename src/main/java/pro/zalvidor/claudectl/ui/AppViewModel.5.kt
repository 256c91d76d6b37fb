package pro.zalvidor.claudectl.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.agent.AgentManager
import pro.zalvidor.claudectl.agent.StartRefusal
import pro.zalvidor.claudectl.agent.WorkspaceNaming
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.domain.RuleKind
import pro.zalvidor.claudectl.domain.Workspace

/**
 * The app's state holder: state flows, with user intent flowing back as plain functions.
 */
@Suppress("TooManyFunctions", "LongMethod")
class AppViewModel : ViewModel() {

    var duplicateWorkspaceMessage: String = ""

    /** Stops the workspace's agents, then removes the workspace and its remembered browser location. */
    fun deleteWorkspace(workspace: Workspace) {
        viewModelScope.launch {
            dismissDialog()
            // Agents in this workspace are stopped before its record is deleted, so none is left
            // running against a workspace that no longer exists.
            agents.value
                .filter { it.workspaceId == workspace.id }
                .forEach { container.agentManager.stop(it.id) }
            container.profileRepository.deleteWorkspace(workspace.id)
            container.browserLocations.forget(workspace.id)
        }
    }

    fun requestNewAgent() {
        val profile = selectedProfile ?: return
        val running = AgentDashboard.agentCount(profile.id, agents.value)
        // This limit check counts the current agent list, before any dialog is shown. The manager
        // can still refuse later with LimitReached.
        if (running >= profile.agentLimit) {
            showDialog(AppDialog.AgentLimit(running, profile.agentLimit))
            return
        }
        showDialog(AppDialog.PickWorkspaceForAgent(profile.id))
    }

    fun startAgent(
        workspace: Workspace,
        force: Boolean = false,
        continueLast: Boolean = false,
        resume: String? = null,
        level: AutoApproveLevel? = null,
        onStarted: (Agent) -> Unit = {},
    ) {
        // A workspace whose profile is no longer loaded cannot be started, so the refusal is
        // reported as NotConnected rather than failing silently.
        val profile = profileById(workspace.profileId)
        if (profile == null) {
            AppLog.w("agent") {
                "start of \"${workspace.name}\" ignored: its profile is gone (id=${workspace.profileId}, " +
                    "known=${profiles.value.size})"
            }
            _startRefusal.value = StartRefusal.NotConnected
            return
        }
        AppLog.d("agent") {
            "start requested for \"${workspace.name}\" (${workspace.path}), profile=${profile.name}, " +
                "continue=$continueLast, force=$force"
        }
        viewModelScope.launch {
            // Allow patterns are read at each start, so rule changes apply to the next agent
            // launched.
            val allow = container.ruleRepository.patterns(profile.id, RuleKind.ALLOW)
            // An explicit level overrides the workspace's saved auto-approve level for this start
            // only. A LimitReached refusal here shows the same dialog as the pre-check in
            // requestNewAgent.
            container.agentManager.start(
                profile,
                workspace,
                level ?: workspace.autoApproveLevel,
                allow,
                resume = resume,
                continueLast = continueLast,
                force = force,
            )
                .onSuccess { agent ->
                    dismissDialog()
                    selectAgent(agent.id)
                    onStarted(agent)
                }
                .onFailure { e ->
                    when (val refusal = (e as? AgentManager.StartRefusedException)?.refusal) {
                        is StartRefusal.LimitReached ->
                            showDialog(AppDialog.AgentLimit(refusal.running, refusal.limit))
                        is StartRefusal.DirectoryOverlap, StartRefusal.AlreadyRunning -> {
                            // The running agent whose directory collides with this workspace, if any.
                            val holder = agents.value.firstOrNull { WorkspaceNaming.overlaps(it.path, workspace.path) }
                            // With no colliding agent found (a plain AlreadyRunning), samePath
                            // defaults to true, the holder name is left empty and the workspace's
                            // own path is shown in its place.
                            val samePath = holder?.path?.let {
                                WorkspaceNaming.normalisePath(it) == WorkspaceNaming.normalisePath(workspace.path)
                            } ?: true
                            showDialog(
                                AppDialog.DirectoryOverlap(
                                    workspace,
                                    holder?.name ?: "",
                                    holder?.path ?: workspace.path,
                                    continueLast,
                                    resume,
                                    level,
                                    samePath,
                                ),
                            )
                        }
                        is StartRefusal.MissingDirectory ->
                            showDialog(AppDialog.MissingDirectory(workspace, continueLast, force, level))
                        else -> _startRefusal.value = refusal ?: StartRefusal.NotConnected
                    }
                }
        }
    }

    fun openShell(baseName: String, directory: String? = null, onOpened: (Agent) -> Unit = {}) {
        val profile = selectedProfile ?: return
        viewModelScope.launch {
            // A missing or blank directory opens the shell in the home directory.
            container.agentManager.startShell(profile, baseName, directory?.takeIf { it.isNotBlank() } ?: "~")
                .onSuccess { agent ->
                    dismissDialog()
                    selectAgent(agent.id)
                    onOpened(agent)
                }
                .onFailure { e ->
                    _startRefusal.value =
                        (e as? AgentManager.StartRefusedException)?.refusal ?: StartRefusal.NotConnected
                }
        }
    }

    fun createDirectoryAndStart(dialog: AppDialog.MissingDirectory, onStarted: (Agent) -> Unit = {}) {
        viewModelScope.launch {
            dismissDialog()
            container.agentManager.createDirectory(dialog.workspace.profileId, dialog.workspace.path)
                .onSuccess {
                    // This retries with the dialog's force, continueLast and level. If the start
                    // fails again, startAgent's own refusal handling runs.
                    startAgent(
                        dialog.workspace,
                        dialog.force,
                        dialog.continueLast,
                        level = dialog.level,
                        onStarted = onStarted,
                    )
                }
                .onFailure {
                    // Any failure to create the directory is reported as a MissingDirectory
                    // refusal for the same path, whatever the underlying cause.
                    _startRefusal.value = StartRefusal.MissingDirectory(dialog.workspace.path)
                }
        }
    }
}

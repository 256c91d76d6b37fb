package pro.zalvidor.claudectl.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.di.AppContainer
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.domain.RuleKind

/**
 * Holds the UI's selection, dialog queue, toast and rules-editor state over the shared container.
 * Each state change is published through a StateFlow.
 */
class AppViewModel(private val container: pro.zalvidor.claudectl.di.AppContainer) : ViewModel() {

    /**
     * Eager sharing keeps profiles.value current without a collector, because profileById and
     * selectedProfile read it directly. Until the first emission it is empty, so every lookup
     * returns null.
     */
    val profiles: StateFlow<List<Profile>> = container.profileRepository.profilesFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The active profile the UI is showing. */
    private val _selectedProfileId = MutableStateFlow<String?>(null)
    /** The agent opened in the pane, if any. */
    private val _selectedAgentId = MutableStateFlow<String?>(null)
    /**
     * The agent whose terminal is actually on screen right now, or null. A permission dialog
     * for that agent is held back unless a rule blocked the prompt.
     */
    private val _terminalOnScreen = MutableStateFlow<String?>(null)
    /**
     * The dialogs waiting to be shown, in the order they arrived. Only the head of this queue
     * is ever on screen, so an event that lands while another dialog is open cannot overwrite
     * it.
     */
    private val dialogs = DialogQueue()
    /** The dialog on screen — always the head of [dialogs]. */
    private val _dialog = MutableStateFlow<AppDialog?>(null)
    private val _toast = MutableStateFlow<String?>(null)
    /** Why the most recent spawn was refused, if it was. */
    private val _startRefusal = MutableStateFlow<pro.zalvidor.claudectl.agent.StartRefusal?>(null)
    /** Which editor is showing in the rules dialog. */
    private val _ruleTab = MutableStateFlow(RuleKind.ALWAYS)
    /** Whether the level-3 warning's checkbox is ticked. */
    private val _level3Acknowledged = MutableStateFlow(false)

    /** The notice set when a workspace's conversation could not be continued, or null. */
    val resumeFellBack: StateFlow<String?> = container.agentManager.resumeFellBack

    companion object {
        fun factory(container: AppContainer): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The factory returns an AppViewModel whatever modelClass asks for.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    AppViewModel(container) as T
            }
    }

    /**
     * Record an observed permission prompt for [agent], classify it against its profile's
     * rules and journal the decision, then tell the user about it.
     *
     * While the terminal for the agent is on screen, the dialog is held back unless a rule
     * blocked the prompt; the notification is raised either way.
     */
    private suspend fun classifyAndSurface(agent: Agent) {
        // If the agent's own profile is gone, the selected profile's rules apply instead.
        val profile = profileById(agent.profileId) ?: selectedProfile
        // A prompt that names no tool is still classified and surfaced, under a placeholder.
        val tool = agent.pendingPermission?.tool ?: "Unknown"
        // A prompt with no argument is classified with an empty string.
        val argument = agent.pendingPermission?.argument.orEmpty()
        val invocation = pro.zalvidor.claudectl.autoapprove.ToolInvocation(tool, argument)

        // With no profile at all, the prompt falls back to AskUser and nothing is journaled.
        val decision = profile?.let {
            val engine = container.ruleRepository.engineFor(it.id)
            engine.decide(agent.level, invocation).also { decision ->
                container.journalRepository.recordDecision(
                    profileId = it.id,
                    agentId = agent.id,
                    agentName = agent.name,
                    level = agent.level,
                    invocation = invocation,
                    decision = decision,
                )
            }
        } ?: pro.zalvidor.claudectl.autoapprove.ApprovalDecision.AskUser

        // This is null for every decision except Blocked.
        val blockedBy = (decision as? pro.zalvidor.claudectl.autoapprove.ApprovalDecision.Blocked)?.pattern

        // The permission is marked before the agent is re-read below, so the re-read comes after
        // the mark.
        container.agentManager.markPermission(
            agent.id,
            pro.zalvidor.claudectl.agent.PendingPermission(
                tool = tool,
                argument = argument,
                blockedBy = blockedBy,
                observedAtMs = System.currentTimeMillis(),
            ),
        )

        // Prefer the agent as the manager now holds it over the snapshot this call was made
        // with.
        val raised = container.agentManager.agentById(agent.id) ?: agent

        // The dialog is shown only if a rule stopped the prompt or the terminal for that agent
        // is not on screen.
        if (blockedBy != null || _terminalOnScreen.value != agent.id) {
            // It is queued rather than opened, so an open dialog stays on screen.
            deferDialog(AppDialog.PermissionRequest(raised))
        }

        // The notification is raised even when the dialog is held back.
        container.notifier.notifyPermission(raised, blockedBy)
    }

    fun selectProfile(id: String?) { _selectedProfileId.value = id }

    /** Opens [id] in the pane, or returns to the card row with null. */
    fun selectAgent(id: String?) {
        // Looking at it is reading it: clear its notification first.
        if (id != null) container.notifier.cancelForAgent(id)
        _selectedAgentId.value = id
        if (id != null) {
            // Opening an agent also switches the active profile to its own. An unknown id leaves
            // the profile unchanged.
            container.agentManager.agentById(id)?.let { _selectedProfileId.value = it.profileId }
        }
        // Tell the manager which agent is visible now.
        container.agentManager.setVisible(id)
    }

    /**
     * The latest raw screen tmux drew for [agentId], or null if the manager has none for it.
     * Its value is null until the first frame arrived.
     */
    fun screenOf(agentId: String):
        kotlinx.coroutines.flow.StateFlow<pro.zalvidor.claudectl.terminal.TerminalScreen?>? =
        container.agentManager.screenOf(agentId)

    /** The latest screen as plain text, for copying into the system clipboard. */
    fun transcriptOf(agentId: String): String =
        pro.zalvidor.claudectl.terminal.TerminalTranscript.plainText(
            screenOf(agentId)?.value?.rows.orEmpty(),
        )

    /** Open [dialog] now, or dismiss the current one when it is null. */
    fun showDialog(dialog: AppDialog?) {
        if (dialog == null) {
            dismissDialog()
            return
        }
        // A fresh level-3 warning starts unacknowledged, so a yes given to an earlier one does
        // not carry over.
        if (dialog is AppDialog.ConfirmLevel3) _level3Acknowledged.value = false
        // Unlike deferDialog, this puts the dialog on screen now.
        dialogs.open(dialog)
        publishDialog()
    }

    fun dismissDialog() {
        dialogs.dismiss()
        publishDialog()
    }

    /**
     * Queue [dialog] behind whatever is already on screen, so a prompt does not take the place
     * of a dialog the user is reading.
     */
    private fun deferDialog(dialog: AppDialog) {
        dialogs.offer(dialog)
        publishDialog()
    }

    /**
     * Drop any queued permission dialog for [agentId], so a prompt that is no longer there is
     * not shown later.
     */
    private fun forgetPermissionDialog(agentId: String) {
        // If the forgotten dialog was on screen, publishing makes the next queued one visible.
        dialogs.forget { it is AppDialog.PermissionRequest && it.agent.id == agentId }
        publishDialog()
    }

    /**
     * Every change to the queue must end here, or _dialog stops matching the queue's head.
     */
    private fun publishDialog() {
        _dialog.value = dialogs.current
    }

    fun flash(message: String) { _toast.value = message }

    fun clearToast() { _toast.value = null }

    /** Zero the usage accounting the agent manager tracks. Returns whether that succeeded. */
    suspend fun clearUsageData(): Boolean = container.agentManager.clearUsageData()

    /** Acknowledge the notice set when a workspace's conversation could not be continued. */
    fun clearResumeFellBack() {
        container.agentManager.clearResumeFellBack()
    }

    fun clearStartRefusal() { _startRefusal.value = null }

    /** The level-3 risk screen's checkbox. */
    fun toggleLevel3Acknowledged() {
        // update flips the value as one atomic read-modify-write.
        _level3Acknowledged.update { !it }
    }

    fun setRuleTab(kind: RuleKind) { _ruleTab.value = kind }

    /** A blank template for a new workspace. Not persisted until the user saves. */
    fun newProfileTemplate(): Profile = Profile(
        id = java.util.UUID.randomUUID().toString(),
        name = "",
        host = "",
        username = "",
        authMethod = pro.zalvidor.claudectl.domain.AuthMethod.KEY,
    )

    fun saveProfile(
        profile: Profile,
        secret: CharArray?,
        privateKey: CharArray?,
        keyMetadata: Triple<String?, Int?, String?>,
        onDone: (String) -> Unit = {},
    ) {
        viewModelScope.launch {
            // This is checked before save, because afterwards the profile always exists and a new
            // workspace would never get its default rules.
            val isNew = container.profileRepository.profile(profile.id) == null
            container.profileRepository.save(profile)
            // When neither a secret nor a key is given, the credentials call is skipped.
            if (secret != null || privateKey != null) {
                container.profileRepository.saveCredentials(
                    profileId = profile.id,
                    secret = secret,
                    privateKey = privateKey,
                    fingerprint = keyMetadata.first,
                    keyGeneration = keyMetadata.second,
                    passphrase = keyMetadata.third,
                    hostKeyChanged = false,
                )
            }
            // Seed the default rules only when the workspace is created, so saving it again
            // does not bring back rules the user removed.
            if (isNew) container.ruleRepository.seedDefaults(profile.id)
            _selectedProfileId.value = profile.id
            onDone(profile.id)
        }
    }

    fun deleteProfile(profile: Profile) {
        viewModelScope.launch {
            // The agents are released and the connection closed before the stored profile is
            // removed.
            container.agentManager.release(profile.id)
            container.connectionManager.disconnect(profile.id)
            container.profileRepository.delete(profile.id)
            if (_selectedProfileId.value == profile.id) {
                // The list may still hold the deleted profile until the flow re-emits, so it is
                // excluded by id. With no other profile left, the selection becomes null.
                _selectedProfileId.value = profiles.value.firstOrNull { it.id != profile.id }?.id
            }
            // This closes only the dialog at the head of the queue.
            dismissDialog()
        }
    }

    /** The profile with [id], or null. */
    fun profileById(id: String?): Profile? =
        profiles.value.firstOrNull { it.id == id }

    /** The active profile, or null with none selected. */
    val selectedProfile: Profile?
        get() = profileById(_selectedProfileId.value)

    /** The selected profile's connection. Null until the pool has built one. */
    private val currentConnection: pro.zalvidor.claudectl.ssh.SshConnection?
        get() = _selectedProfileId.value?.let { container.connectionManager.connectionFor(it) }

}

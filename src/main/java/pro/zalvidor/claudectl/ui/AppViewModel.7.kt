package pro.zalvidor.claudectl.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.agent.SlashCommand
import pro.zalvidor.claudectl.agent.StopOutcome
import pro.zalvidor.claudectl.autoapprove.ApprovalDecision
import pro.zalvidor.claudectl.autoapprove.ToolInvocation
import pro.zalvidor.claudectl.di.AppContainer
import pro.zalvidor.claudectl.terminal.TerminalKeys

/**
 * Holds the UI state shared by the screens and dialogs and forwards the user's actions to the
 * agent manager.
 */
class AppViewModel(private val container: AppContainer) : ViewModel() {

    companion object {
        /** Builds this ViewModel around the application container. */
        fun factory(container: AppContainer): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // This factory always builds AppViewModel, whatever modelClass asks for.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    AppViewModel(container) as T
            }
    }

    private val selectedProfileId: StateFlow<String?>
    private val _stoppingSessions = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Stops the sessions of the selected server. Their ids are marked as stopping until the stop
     * returns; the selection is cleared when the selected agent was stopped, and [onFinished]
     * receives the number of stopped sessions and how many of them had to be forced.
     */
    fun stopSessions(onFinished: (closed: Int, forced: Int) -> Unit) {
        // The dialog closes even when there is no profile or no running session.
        dismissDialog()
        val profileId = selectedProfileId.value ?: return
        val running = agentsOfSelectedServer()
        if (running.isEmpty()) return
        viewModelScope.launch {
            _stoppingSessions.update { ids -> ids + running.map { it.id } }
            val outcomes = try {
                container.agentManager.stopSessions(profileId)
            } finally {
                // Cleared in finally so the sessions do not stay marked as stopping when the stop
                // throws.
                _stoppingSessions.value = emptySet()
            }
            // The outcomes are keyed by agent id, so the selection is dropped only when the
            // selected agent was among those stopped.
            if (selectedAgentId.value in outcomes.keys) selectAgent(null)
            onFinished(
                outcomes.size,
                outcomes.count { it.value == StopOutcome.FORCED }
            )
        }
    }

    /** Sends [text] as a prompt; sending also answers a pending permission in the terminal. */
    fun sendPrompt(agentId: String, text: String) {
        answeredInTerminal(agentId)
        viewModelScope.launch { container.agentManager.sendPrompt(agentId, text) }
    }

    /** Starts the run of one slash command, pausing for confirmation when it is destructive. */
    fun runCommand(agentId: String, command: SlashCommand) {
        if (command.destructive) {
            // Nothing is sent here; confirmCommand sends it after the user agrees.
            showDialog(AppDialog.ConfirmCommand(agentId, command))
        } else {
            dismissDialog()
            viewModelScope.launch { container.agentManager.sendCommand(agentId, command) }
        }
    }

    /** Performs a confirmed destructive command. */
    fun confirmCommand(agentId: String, command: SlashCommand) {
        dismissDialog()
        viewModelScope.launch { container.agentManager.sendCommand(agentId, command) }
    }

    /** Forwards one literal terminal keystroke.
     *
     *  Enter also answers a permission prompt shown in the terminal, so the pending permission
     *  of the agent is dropped. */
    fun sendKey(agentId: String, bytes: ByteArray) {
        // Only the exact Enter byte sequence counts as an answer; other keys leave the permission
        // pending.
        if (bytes.contentEquals(TerminalKeys.ENTER)) answeredInTerminal(agentId)
        viewModelScope.launch { container.agentManager.sendKey(agentId, bytes) }
    }

    /** Forwards several keystrokes in order; this also answers a pending permission. */
    fun sendKeys(agentId: String, keys: List<ByteArray>) {
        // An empty list sends nothing, so it must not count as answering the permission.
        if (keys.isEmpty()) return
        answeredInTerminal(agentId)
        viewModelScope.launch {
            // One coroutine sends the keys one after another, which keeps their order; separate
            // launches would not.
            for (key in keys) container.agentManager.sendKey(agentId, key)
        }
    }

    /** Drops the agent's pending permission, its notification and its dialog once the user has
     *  answered in the terminal. */
    private fun answeredInTerminal(agentId: String) {
        val agent = container.agentManager.agentById(agentId) ?: return
        // Without a pending permission, the notification and the dialog are left untouched.
        if (agent.pendingPermission == null) return
        container.agentManager.clearPermission(agentId)
        container.notifier.cancelForAgent(agentId)
        forgetPermissionDialog(agentId)
    }

    /** Tells the agent's terminal its new size. */
    fun resizeTerminal(agentId: String, columns: Int, rows: Int) {
        viewModelScope.launch { container.agentManager.resize(agentId, columns, rows) }
    }

    /** The unsent draft text of [agentId]. */
    fun draftOf(agentId: String): String = container.agentManager.draftOf(agentId)

    /** Remembers [text] as the draft of [agentId]. */
    fun setDraft(agentId: String, text: String) = container.agentManager.setDraft(agentId, text)

    /** Answers the agent's pending permission prompt, records the manual decision in the journal
     *  of the selected profile and closes the dialog. */
    fun answerPermission(agent: Agent, allow: Boolean) {
        // Read before launching, so the decision is journaled under the profile selected when the
        // user answered.
        val profile = selectedProfile
        viewModelScope.launch {
            container.agentManager.answerPermission(agent.id, allow)
            if (profile != null) {
                // Falls back to "Unknown" and an empty argument when the passed agent holds no
                // pending permission.
                val tool = agent.pendingPermission?.tool ?: "Unknown"
                container.journalRepository.recordDecision(
                    profileId = profile.id,
                    agentId = agent.id,
                    agentName = agent.name,
                    level = agent.level,
                    invocation = ToolInvocation(tool, agent.pendingPermission?.argument ?: ""),
                    decision = ApprovalDecision.AskUser,
                )
            }
            // Closed only after the answer and the journal entry finish; if either throws, the
            // dialog stays open.
            dismissDialog()
        }
    }
}

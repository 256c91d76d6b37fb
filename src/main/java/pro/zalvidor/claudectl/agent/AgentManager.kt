package pro.zalvidor.claudectl.agent

import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.domain.Workspace
import pro.zalvidor.claudectl.ssh.ConnectionState
import pro.zalvidor.claudectl.ssh.SshConnectionManager
import pro.zalvidor.claudectl.terminal.TerminalScreen

/**
 * Owns every agent session.
 */
class AgentManager(
    private val scope: CoroutineScope,
    private val connections: SshConnectionManager,
    private val idleThresholdMillisProvider: () -> Long,
    private val scrollbackLinesProvider: () -> Int = { 2000 },
    private val historyTruncatedNotice: (Int) -> String = { "" },
    private val usageEnabledProvider: () -> Boolean = { false },
    /** Pin Claude's TUI to the main screen. */
    private val mainScreenTuiProvider: () -> Boolean = { false },
    /** Whether to keep the host awake. */
    private val keepHostAwakeProvider: () -> Boolean = { false },
    /** Reason given when inhibiting sleep. */
    private val sleepInhibitReason: (String) -> String = { "ClaudeCtl: $it" },
) {
    private val mutex = Mutex()
    // Insertion order is kept, so per-host lists and "first" matches follow the order agents were
    // added.
    private val sessions = LinkedHashMap<String, AgentSession>()            // agent id -> session

    private val _agents = MutableStateFlow<List<Agent>>(emptyList())
    /** Observable roster of agents. */
    val agents: StateFlow<List<Agent>> = _agents.asStateFlow()

    // Up to 32 signals are buffered for slow collectors before an emit suspends or tryEmit fails.
    private val _events = MutableSharedFlow<Signal>(extraBufferCapacity = 32)
    val events: SharedFlow<Signal> = _events.asSharedFlow()

    /** The last resume that fell back, if any. */
    private val _lastResumeFellBack = MutableStateFlow<String?>(null)
    val lastResumeFellBack: StateFlow<String?> = _lastResumeFellBack.asStateFlow()

    private var usageJob: Job? = null
    private var tickJob: Job? = null

    // ------------------------------------------------------------------
    // The live view.
    // ------------------------------------------------------------------

    /** The screen for [agentId], or null when there is no such agent. */
    fun screenOf(agentId: String): StateFlow<TerminalScreen>? = sessions[agentId]?.screen

    /**
     * The parked input draft — empty when nothing is parked.
     */
    fun draftOf(agentId: String): String = sessions[agentId]?.draft ?: ""

    /**
     * Parks — or clears — an agent's input draft.
     */
    fun setDraft(agentId: String, text: String) {
        // An unknown agent id is ignored, so the draft is dropped.
        sessions[agentId]?.draft = text
    }

    /**
     * Marks which agent the user is viewing; every other session is marked hidden.
     */
    fun setVisible(agentId: String?) {
        // Passing null marks every session hidden; an unknown id has the same effect.
        sessions.values.forEach { it.visible = (it.agent.id == agentId) }
        // Publish the viewed agent's screen right away.
        agentId?.let { sessions[it]?.publish(true) }
    }

    fun agentById(id: String): Agent? = sessions[id]?.agent

    private fun connectionOf(agent: Agent) = connections.connectionFor(agent.profileId)

    private fun connectionOf(profileId: String) = connections.connectionFor(profileId)

    /** Whether the host's connection is up and reports tmux as available. */
    private fun tmuxAvailableOn(profileId: String): Boolean =
        (connections.status.value.stateFor(profileId) as? ConnectionState.Connected)?.tmuxAvailable == true

    /** Agents on a host. */
    private fun agentsOf(profileId: String) = sessions.values.map { it.agent }
        .filter { it.profileId == profileId }

    // ------------------------------------------------------------------
    // Start-time validation.
    // ------------------------------------------------------------------

    /**
     * Validates creating an agent on [profile]/[workspace] — see [StartRefusal]; null when it
     * may start. [force] skips the already-running and directory-overlap checks.
     */
    fun checkStart(profile: Profile, workspace: Workspace, force: Boolean = false): StartRefusal? {
        // Shell sessions do not count toward the agent limit and are never reported as running or
        // overlapping.
        val running = agentsOf(profile.id).filter { !it.isShell }
        // This is checked before the connection, so a duplicate is refused as AlreadyRunning even
        // while the host is disconnected.
        if (!force && running.any { it.workspaceId == workspace.id }) return StartRefusal.AlreadyRunning
        // A host with no connection is refused here, before the limit and overlap checks run.
        if (connectionOf(profile.id) == null) return StartRefusal.NotConnected
        // The limit applies even with force; with agentLimit 3 and 3 non-shell agents on the host,
        // a fourth is refused as LimitReached(3, 3).
        if (running.size >= profile.agentLimit) {
            return StartRefusal.LimitReached(running.size, profile.agentLimit)
        }
        if (!force) {
            // Only the first overlapping agent, in creation order, is named in the refusal.
            val overlapping = running.firstOrNull { WorkspaceNaming.overlaps(it.path, workspace.path) }
            if (overlapping != null) return StartRefusal.DirectoryOverlap(overlapping.name, overlapping.path)
        }
        return null
    }

    companion object {
        const val DEFAULT_COLUMNS = 100
        const val DEFAULT_ROWS = 30
        const val MAX_NAME_LENGTH = 40
        private const val HIDDEN_PUBLISH_MS = 500L
        private const val VISIBLE_PUBLISH_MS = 16L
        private const val RECONCILE_DELAY_MS = 1200L
        private const val TAIL_LINES = 12
        private const val TICK_MS = 1000L
        private const val USAGE_FULL_CYCLE = 6
        private const val USAGE_POLL_MS = 10000L

        private val EXIT_COMMAND = "/exit".toByteArray(Charsets.US_ASCII)
    }
}

package pro.zalvidor.claudectl.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.agent.AgentManager
import pro.zalvidor.claudectl.agent.StartRefusal
import pro.zalvidor.claudectl.di.AppContainer
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.domain.Rule
import pro.zalvidor.claudectl.domain.RuleKind
import pro.zalvidor.claudectl.domain.Workspace
import pro.zalvidor.claudectl.screen.DisplayInfo
import pro.zalvidor.claudectl.screen.ScreenUiState
import pro.zalvidor.claudectl.screen.ScreenViewer
import pro.zalvidor.claudectl.ssh.ConnectionState
import pro.zalvidor.claudectl.ssh.HostLoad

class AppViewModel(private val container: AppContainer) : ViewModel() {
    val settings = container.settingsRepository.settings

    // Null until the repository has produced its first value.
    private val loadedProfiles: StateFlow<List<Profile>?> = container.profileRepository
        .observeProfiles()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * A null (not yet loaded) list is mapped to empty here, so isFirstRun, not this flow, is what
     * tells "loading" apart from "no profiles".
     */
    val profiles: StateFlow<List<Profile>> = loadedProfiles.map { it.orEmpty() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * True once the profile list is loaded AND empty — the only state in which the app shows the
     * first-run panel. False while the repository hasn't produced a value, so the empty-state screen
     * can never flash for a returning user.
     */
    val isFirstRun: StateFlow<Boolean> = loadedProfiles.map { it?.isEmpty() == true }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    private val _selectedProfileId = MutableStateFlow<String?>(null)
    val selectedProfileId: StateFlow<String?> = _selectedProfileId.asStateFlow()

    /**
     * flatMapLatest drops the previous profile's observation when the selection changes, so
     * workspaces never mixes entries from two profiles.
     */
    val workspaces: StateFlow<List<Workspace>> = _selectedProfileId
        .flatMapLatest { id -> if (id == null) flowOf(emptyList()) else container.workspaceRepository.observeWorkspaces(id) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Per-host rules for the screen in the foreground; empty when no host is selected. */
    val rules: StateFlow<List<Rule>> = _selectedProfileId
        .flatMapLatest { id -> if (id == null) flowOf(emptyList()) else container.ruleRepository.observePerHost(id) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val journal = container.journalRepository.observeRecent()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val knownHosts = container.knownHostRepository.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Raw status, not filtered by the selected profile. Use connectionState for the on-screen
     * state.
     */
    val connectionStatus = container.connectionManager.status
    val connectionState = combine(connectionStatus, _selectedProfileId) { status, selected ->
        when {
            status.state == ConnectionState.Connecting -> ConnectionState.Connecting
            status.state == ConnectionState.Connected && status.profileId == selected -> ConnectionState.Connected
            status.state == ConnectionState.Reconnecting -> ConnectionState.Reconnecting
            else -> ConnectionState.Disconnected
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ConnectionState.Disconnected)
    /** False when the device has no usable connectivity. */
    val isOnline = container.networkMonitor.isOnline
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val agents = container.agentManager.agents
    private val _selectedAgentId = MutableStateFlow<String?>(null)
    val selectedAgentId: StateFlow<String?> = _selectedAgentId.asStateFlow()
    // Which session is on screen in the foreground terminal.
    private val _terminalOnScreen = MutableStateFlow<String?>(null)
    fun setTerminalOnScreen(agentId: String?) { _terminalOnScreen.value = agentId }
    // Session ids whose Stop has been issued but whose close has not yet landed.
    private val _stoppingSessions = MutableStateFlow<Set<String>>(emptySet())
    val stoppingSessions: StateFlow<Set<String>> = _stoppingSessions.asStateFlow()

    // Per-profile host load readings.
    private val _hostLoad = MutableStateFlow<Map<String, HostLoad>>(emptyMap())
    val hostLoad: StateFlow<Map<String, HostLoad>> = _hostLoad.asStateFlow()
    private var hostLoadJob: Job? = null
    private var hostLoadWatchers = 0
    private val _dialog = MutableStateFlow<AppDialog?>(null)
    val dialog: StateFlow<AppDialog?> = _dialog.asStateFlow()
    private val dialogs = DialogQueue()
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()
    private val _startRefusal = MutableStateFlow<StartRefusal?>(null)
    val startRefusal: StateFlow<StartRefusal?> = _startRefusal.asStateFlow()
    private val _files = MutableStateFlow(FilesUiState())
    val files: StateFlow<FilesUiState> = _files.asStateFlow()
    private val _viewer = MutableStateFlow(ViewerUiState())
    val viewer: StateFlow<ViewerUiState> = _viewer.asStateFlow()
    private val _workspaceDraft = MutableStateFlow(WorkspaceDraft())
    val workspaceDraft: StateFlow<WorkspaceDraft> = _workspaceDraft.asStateFlow()
    private val _ruleTab = MutableStateFlow(RuleKind.ALLOW)
    val ruleTab: StateFlow<RuleKind> = _ruleTab.asStateFlow()
    // Whether Level 3 rules have been acknowledged; off by default.
    private val _level3Acknowledged = MutableStateFlow(false)
    val level3Acknowledged: StateFlow<Boolean> = _level3Acknowledged.asStateFlow()
    private var execCounter = 0L
    private var downloadJob: Job? = null
    private var uploadJob: Job? = null
    private var startsAgentAfterWorkspace = false
    private var duplicateWorkspaceMessage = ""

    init {
        viewModelScope.launch {
            container.agentManager.events.collect { event ->
                when (event) {
                    is AgentManager.Signal.Started -> {
                        // The list is refreshed before the new session is selected.
                        refresh()
                        selectAgent(event.agentId)
                    }
                    is AgentManager.Signal.Output -> Unit
                    is AgentManager.Signal.Closed -> {
                        toastOnce("Session ended: ${event.agentId}")
                        refresh()
                    }
                }
            }
        }
        // Stop any agent whose host has just been forgotten.
        viewModelScope.launch {
            // Starts empty, and profiles begins as an empty list before loading, so the first real
            // list forgets nothing. This collector also keeps the profiles flow subscribed for the
            // view model's whole life.
            var previous = emptySet<String>()
            profiles.collect { list ->
                val current = list.mapTo(hashSetOf()) { it.id }
                // Only ids that were present in the previous emission and are absent now are
                // forgotten. Unchanged or newly added profiles are left alone.
                for (removed in previous - current) container.agentManager.forget(removed)
                previous = current
            }
        }
    }

    val resumeFellBack = container.agentManager.lastResumeFellBack

    // Host health check. `diagnosis` is the last report.
    private val _diagnosis = MutableStateFlow<DiagnosisUi?>(null)
    val diagnosis: StateFlow<DiagnosisUi?> = _diagnosis.asStateFlow()

    private val _uploadOutcome = MutableStateFlow<UploadOutcome?>(null)
    val uploadOutcome: StateFlow<UploadOutcome?> = _uploadOutcome.asStateFlow()

    // Command runner state, held in memory only.
    private val _exec = MutableStateFlow(ExecUiState())
    val exec: StateFlow<ExecUiState> = _exec.asStateFlow()

    private val screenViewer = ScreenViewer(viewModelScope)
    val screen: StateFlow<ScreenUiState> = screenViewer.state

    /** The display list reported by the screen viewer. */
    val displays: StateFlow<Map<String, DisplayInfo>> = screenViewer.displays

    companion object {
        const val EXEC_TIMEOUT = "timed out"
        /**
         * 120_000 ms is two minutes.
         */
        const val EXEC_TIMEOUT_MS = 120_000
        /**
         * Host load is polled every 10 seconds.
         */
        private const val HOST_LOAD_INTERVAL_MS = 10_000L
        /**
         * At most 50 past commands are kept in the runner history.
         */
        private const val MAX_EXEC_HISTORY = 50
        /**
         * Output of a single command is capped at 64_000 characters.
         */
        private const val MAX_EXEC_OUTPUT = 64_000
        const val NOT_CONNECTED = "not connected"

        /**
         * Always builds an AppViewModel whatever class is requested, so this factory is only valid
         * for AppViewModel.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = AppViewModel(container) as T
        }
    }
}

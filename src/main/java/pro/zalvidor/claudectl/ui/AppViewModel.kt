package pro.zalvidor.claudectl.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.agent.AgentManager
import pro.zalvidor.claudectl.agent.SessionOffer
import pro.zalvidor.claudectl.agent.ShellQuoting
import pro.zalvidor.claudectl.agent.SlashCommand
import pro.zalvidor.claudectl.agent.StartRefusal
import pro.zalvidor.claudectl.agent.StopOutcome
import pro.zalvidor.claudectl.agent.WorkspaceNaming
import pro.zalvidor.claudectl.autoapprove.ApprovalDecision
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.autoapprove.ToolInvocation
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.data.prefs.SettingsRepository
import pro.zalvidor.claudectl.data.security.BiometricGate
import pro.zalvidor.claudectl.data.security.PrivateKeyFile
import pro.zalvidor.claudectl.data.security.PrivateKeyPicker
import pro.zalvidor.claudectl.di.AppContainer
import pro.zalvidor.claudectl.domain.KnownHost
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.domain.ProfileValidation
import pro.zalvidor.claudectl.domain.Rule
import pro.zalvidor.claudectl.domain.RuleKind
import pro.zalvidor.claudectl.domain.Workspace
import pro.zalvidor.claudectl.files.FileKind
import pro.zalvidor.claudectl.files.RemoteFile
import pro.zalvidor.claudectl.files.RemotePath
import pro.zalvidor.claudectl.screen.DisplayInfo
import pro.zalvidor.claudectl.screen.ScreenQuality
import pro.zalvidor.claudectl.screen.ScreenSource
import pro.zalvidor.claudectl.screen.ScreenUiState
import pro.zalvidor.claudectl.screen.ScreenViewer
import pro.zalvidor.claudectl.service.AgentNotifier
import pro.zalvidor.claudectl.service.SshForegroundService
import pro.zalvidor.claudectl.ssh.ConnectionState
import pro.zalvidor.claudectl.ssh.HostKeyDecision
import pro.zalvidor.claudectl.ssh.HostKeyException
import pro.zalvidor.claudectl.ssh.HostLoad
import pro.zalvidor.claudectl.ssh.HostLoadProbe
import pro.zalvidor.claudectl.ssh.HostProbe
import pro.zalvidor.claudectl.ssh.SftpClient
import pro.zalvidor.claudectl.terminal.TerminalKeys

/**
 * The app's state holder: state flows, with user intent flowing back as plain functions.
 *
 * Holds the UI's selection, dialog queue, toast and rules-editor state over the shared container.
 * Each state change is published through a StateFlow.
 *
 * Holds the UI state shared by the screens and dialogs and forwards the user's actions to the
 * agent manager.
 */
@Suppress("TooManyFunctions", "LongMethod")
class AppViewModel(
    val container: AppContainer,
) : ViewModel() {

    // Per-profile host diagnosis state: whether a probe is running and its verdict, if any.
    data class DiagnosisUi(
        val profileId: String,
        val running: Boolean,
        val verdict: HostProbe.Verdict? = null,
    )

    /** Outcome of a single file upload. */
    sealed interface UploadOutcome {
        data class Done(val fileName: String) : UploadOutcome
        data class Failed(val fileName: String, val error: String) : UploadOutcome
    }

    /** A private key read from a file: the name to show for it and its detected type. */
    data class ImportedKey(val comment: String?, val keyType: String)

    val settings = container.settingsRepository.settings

    // Null until the repository has produced its first value.
    private val loadedProfiles: StateFlow<List<Profile>?> = container.profileRepository
        .observeProfiles()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * A null (not yet loaded) list is mapped to empty here, so isFirstRun, not this flow, is what
     * tells "loading" apart from "no profiles".
     *
     * The init collector keeps profiles.value current, because profileById and
     * selectedProfile read it directly. Until the first emission it is empty, so every lookup
     * returns null.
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

    /** The active profile the UI is showing. */
    private val _selectedProfileId = MutableStateFlow<String?>(null)
    val selectedProfileId: StateFlow<String?> = _selectedProfileId.asStateFlow()

    /**
     * flatMapLatest drops the previous profile's observation when the selection changes, so
     * workspaces never mixes entries from two profiles.
     *
     * Collection of the store continues for 5 s after the last collector leaves. openExec reads
     * only the cached value.
     */
    val workspaces: StateFlow<List<Workspace>> = _selectedProfileId
        // A null key yields a single empty list and completes, so downstream still gets a value.
        .flatMapLatest { id -> if (id == null) flowOf(emptyList()) else container.profileRepository.observeWorkspaces(id) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Per-host rules for the screen in the foreground; empty when no host is selected. */
    val rules: StateFlow<List<Rule>> = _selectedProfileId
        .flatMapLatest { id -> if (id == null) flowOf(emptyList()) else container.ruleRepository.observe(id) }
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
        // Only the selected profile's connection counts; with none selected it is Disconnected.
        selected?.let(status::stateFor) ?: ConnectionState.Disconnected
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ConnectionState.Disconnected)
    /** False when the device has no usable connectivity. */
    val isOnline = container.networkMonitor.isOnline
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val agents = container.agentManager.agents
    /** The agent opened in the pane, if any. */
    private val _selectedAgentId = MutableStateFlow<String?>(null)
    val selectedAgentId: StateFlow<String?> = _selectedAgentId.asStateFlow()
    /**
     * The agent whose terminal is actually on screen right now, or null. A permission dialog
     * for that agent is held back unless a rule blocked the prompt.
     */
    private val _terminalOnScreen = MutableStateFlow<String?>(null)
    fun setTerminalOnScreen(agentId: String?) {
        val left = _terminalOnScreen.value
        _terminalOnScreen.value = agentId
        // Leaving a terminal whose prompt is still unanswered raises the dialog that was held back.
        val pending = left?.takeIf { it != agentId }?.let(container.agentManager::agentById)
        if (pending?.pendingPermission != null) deferDialog(AppDialog.PermissionRequest(pending))
    }
    // Session ids whose Stop has been issued but whose close has not yet landed.
    private val _stoppingSessions = MutableStateFlow<Set<String>>(emptySet())
    val stoppingSessions: StateFlow<Set<String>> = _stoppingSessions.asStateFlow()

    // Per-profile host load readings.
    private val _hostLoad = MutableStateFlow<Map<String, HostLoad>>(emptyMap())
    val hostLoad: StateFlow<Map<String, HostLoad>> = _hostLoad.asStateFlow()
    private var hostLoadJob: Job? = null
    private var hostLoadWatchers = 0
    /** The dialog on screen — always the head of [dialogs]. */
    private val _dialog = MutableStateFlow<AppDialog?>(null)
    val dialog: StateFlow<AppDialog?> = _dialog.asStateFlow()
    /**
     * The dialogs waiting to be shown, in the order they arrived. Only the head of this queue
     * is ever on screen, so an event that lands while another dialog is open cannot overwrite
     * it.
     */
    private val dialogs = DialogQueue()
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()
    /** Why the most recent spawn was refused, if it was. */
    private val _startRefusal = MutableStateFlow<StartRefusal?>(null)
    val startRefusal: StateFlow<StartRefusal?> = _startRefusal.asStateFlow()
    private val _files = MutableStateFlow(FilesUiState())
    val files: StateFlow<FilesUiState> = _files.asStateFlow()
    private val _viewer = MutableStateFlow(ViewerUiState())
    val viewer: StateFlow<ViewerUiState> = _viewer.asStateFlow()
    private val _workspaceDraft = MutableStateFlow(WorkspaceDraft())
    val workspaceDraft: StateFlow<WorkspaceDraft> = _workspaceDraft.asStateFlow()
    /** Which editor is showing in the rules dialog. */
    private val _ruleTab = MutableStateFlow(RuleKind.ALLOW)
    val ruleTab: StateFlow<RuleKind> = _ruleTab.asStateFlow()
    // Whether Level 3 rules have been acknowledged; off by default.
    /** Whether the level-3 warning's checkbox is ticked. */
    private val _level3Acknowledged = MutableStateFlow(false)
    val level3Acknowledged: StateFlow<Boolean> = _level3Acknowledged.asStateFlow()
    /**
     * This counter supplies ExecEntry ids and is never reset during the view model's life.
     */
    private var execCounter = 0L
    private var downloadJob: Job? = null
    private var uploadJob: Job? = null
    var startsAgentAfterWorkspace: Boolean = false
        private set
    var duplicateWorkspaceMessage: String = ""

    /** The notice set when a workspace's conversation could not be continued, or null. */
    val resumeFellBack: StateFlow<String?> = container.agentManager.lastResumeFellBack

    // Host health check. `diagnosis` is the last report.
    private val _diagnosis = MutableStateFlow<DiagnosisUi?>(null)
    val diagnosis: StateFlow<DiagnosisUi?> = _diagnosis.asStateFlow()

    private val _uploadOutcome = MutableStateFlow<UploadOutcome?>(null)
    val uploadOutcome: StateFlow<UploadOutcome?> = _uploadOutcome.asStateFlow()

    // Command runner state, held in memory only.
    private val _exec = MutableStateFlow(ExecUiState())
    val exec: StateFlow<ExecUiState> = _exec.asStateFlow()

    /**
     * Remote screen viewer. The UI just forwards here.
     */
    private val screenViewer = ScreenViewer(viewModelScope)
    val screen: StateFlow<ScreenUiState> = screenViewer.state

    /** The display list reported by the screen viewer. */
    val displays: StateFlow<Map<String, DisplayInfo>> = screenViewer.displays

    /** The prompt last classified for each agent that is still waiting on it. */
    private val classified = HashMap<String, ToolInvocation>()

    /** The PEM of the last imported key file, kept until the profile is saved. */
    private var pendingKeyPem: String? = null

    init {
        viewModelScope.launch {
            container.agentManager.events.collect { event ->
                when (event) {
                    // Rules and journal first, then the in-app dialog and the notification.
                    is AgentManager.Signal.PermissionRequested -> classifyAndSurface(event.agent)
                    // Queued, so the notice waits behind a dialog already on screen.
                    is AgentManager.Signal.SessionsLost -> deferDialog(AppDialog.SessionsLost(event.agents))
                    is AgentManager.Signal.Failed,
                    is AgentManager.Signal.Finished -> Unit
                    // Off the prompt, it was answered, here or elsewhere: its dialog goes, and
                    // the next prompt is classified afresh.
                    is AgentManager.Signal.StatusChanged ->
                        if (event.agent.status != pro.zalvidor.claudectl.agent.AgentStatus.AWAITING_PERMISSION) {
                            classified.remove(event.agent.id)
                            forgetPermissionDialog(event.agent.id)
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
                for (removed in previous - current) container.agentManager.release(removed)
                previous = current
            }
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
        // Each redraw of a prompt signals it again; one already classified is not journaled,
        // raised or answered twice.
        if (classified.put(agent.id, invocation) == invocation) return

        // With no profile at all, the prompt falls back to AskUser and nothing is journaled.
        val decision = profile?.let {
            val engine = container.ruleRepository.engineFor(it.id)
            engine.decide(agent.level, invocation).also { decision ->
                container.journalRepository.recordDecision(
                    profileId = it.id,
                    agentId = agent.id,
                    workspaceName = agent.name,
                    level = agent.level,
                    invocation = invocation,
                    decision = decision,
                )
            }
        } ?: pro.zalvidor.claudectl.autoapprove.ApprovalDecision.AskUser

        // A prompt the rules approve is answered here, with no dialog and no notification.
        if (decision is ApprovalDecision.AutoApproved) {
            container.agentManager.answerPermission(agent.id, allow = true)
            return
        }

        // This is null for every decision except Blocked.
        val blockedBy = (decision as? pro.zalvidor.claudectl.autoapprove.ApprovalDecision.Blocked)?.pattern

        // The permission is marked before the agent is re-read below, so the re-read comes after
        // the mark.
        container.agentManager.markPermission(
            agent.id,
            pro.zalvidor.claudectl.agent.PendingPermission(
                tool = tool,
                argument = argument,
                blockedByPattern = blockedBy,
                at = System.currentTimeMillis(),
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

    fun selectProfile(id: String?) {
        _selectedProfileId.value = id
        // A key file imported while editing one profile is not carried over to another.
        pendingKeyPem = null
    }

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
        useTmux = settings.value.tmuxByDefault,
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
                    keyType = keyMetadata.first,
                    keyBits = keyMetadata.second,
                    keyComment = keyMetadata.third,
                    authBound = profile.biometricRequired,
                )
            }
            // Seed the default rules only when the workspace is created, so saving it again
            // does not bring back rules the user removed.
            if (isNew) container.ruleRepository.seedDefaults(profile.id)
            _selectedProfileId.value = profile.id
            onDone(profile.id)
        }
    }

    /**
     * Validates the form's [profile] with the typed [privateKey] and [password], and saves it when
     * valid. A saved secret or key counts toward validation, so editing a profile does not force
     * re-entry. A blank [privateKey] falls back to the last imported key file, and a blank
     * [password] keeps the saved secret.
     */
    fun saveProfile(profile: Profile, privateKey: String, password: String): ProfileValidation {
        val key = privateKey.ifBlank { pendingKeyPem.orEmpty() }
        // Re-run validation on every save attempt.
        val validation =
            ProfileValidation.of(
                name = profile.name,
                host = profile.host,
                port = profile.port,
                username = profile.username,
                agentLimit = profile.agentLimit,
                method = profile.authMethod,
                hasKeyMaterial = profile.hasKey || key.isNotBlank(),
                hasSecret = profile.hasSecret || password.isNotBlank(),
            )
        if (!validation.isValid) return validation
        pendingKeyPem = null
        saveProfile(
            profile = profile,
            secret = password.ifBlank { null }?.toCharArray(),
            privateKey = key.ifBlank { null }?.toCharArray(),
            keyMetadata =
                Triple(
                    profile.keyType ?: (PrivateKeyFile.parse(key.toByteArray()) as? PrivateKeyFile.Result.Loaded)?.keyType,
                    profile.keyBits,
                    profile.keyComment,
                ),
        )
        return validation
    }

    /**
     * Reads the private key file at [uri] and keeps it for the next [saveProfile]. The file must
     * hold an OpenSSH or PEM private key; a public key, a PuTTY key or anything else fails with
     * the reason, worded for the user.
     */
    suspend fun importPrivateKey(context: Context, uri: Uri): Result<ImportedKey> {
        val resolver = context.contentResolver
        val reason = when (val result = withContext(Dispatchers.IO) { PrivateKeyPicker.read(resolver, uri) }) {
            is PrivateKeyFile.Result.Loaded -> {
                pendingKeyPem = result.pem
                val name = withContext(Dispatchers.IO) { PrivateKeyPicker.displayName(resolver, uri) }
                return Result.success(ImportedKey(name, result.keyType))
            }
            PrivateKeyFile.Result.PublicKey -> R.string.profile_key_err_public
            PrivateKeyFile.Result.PuttyKey -> R.string.profile_key_err_putty
            PrivateKeyFile.Result.NotAKey -> R.string.profile_key_err_not_key
            PrivateKeyFile.Result.TooLarge -> R.string.profile_key_err_too_large
            PrivateKeyFile.Result.Unreadable -> R.string.profile_key_err_unreadable
        }
        return Result.failure(IllegalArgumentException(context.getString(reason)))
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

    // --- connecting ----------------------------------------------------------

    fun connect(context: Context, profile: Profile) {
        viewModelScope.launch {
            val result = runCatching {
                if (!authoriseCiphers(context, profile)) return@launch
                container.connectionManager.connect(
                    profile, settings.value.keepaliveForegroundSeconds,
                )
            }
            // The foreground service starts only after a successful connect, never for a failed
            // attempt.
            result.onSuccess {
                SshForegroundService.start(context)
            }
            result.onFailure { ex ->
                if (ex is HostKeyException) {
                    // Only Unknown and Changed keys need user action; a Trusted decision shows no
                    // dialog.
                    when (val d = ex.decision) {
                        is HostKeyDecision.Unknown -> showDialog(
                            AppDialog.HostKeyUnknown(
                                profile = profile,
                                hostPort = ex.hostPort,
                                keyType = ex.keyType,
                                base64Key = ex.base64Key,
                                fingerprint = d.fingerprint,
                            ),
                        )
                        is HostKeyDecision.Changed -> showDialog(
                            AppDialog.HostKeyChanged(ex.hostPort, d.stored, d.presented),
                        )
                        HostKeyDecision.Trusted -> Unit
                    }
                } else {
                    AppLog.e("ssh", ex) { "connect to ${profile.target} failed" }
                    // A failing probe becomes null, so the diagnosis dialog still shows the
                    // original error.
                    val diag = runCatching {
                        HostProbe.probe(profile.host, profile.port)
                    }.getOrNull()
                    AppLog.w("ssh") { "probe of ${profile.hostPort}: $diag" }
                    showDialog(
                        AppDialog.ConnectionDiagnosis(
                            profile = profile,
                            error = ex.message ?: ex.javaClass.simpleName,
                            verdict = diag,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Authorises the decrypt ciphers of [profile]'s auth-bound secret and key through the biometric
     * prompt, one prompt each, and leaves them in [AppContainer.pendingAuthorisedCiphers] for the
     * connect. False when a prompt ended without success; the connect is then dropped. With no
     * strong biometric on the device, or no activity to show the prompt over, the ciphers go on
     * unprompted, as the level-3 step goes on, and the key store decides.
     */
    private suspend fun authoriseCiphers(context: Context, profile: Profile): Boolean {
        val repository = container.profileRepository
        val envelopes = listOf(repository.secretEnvelope(profile.id), repository.keyEnvelope(profile.id))
        val ciphers = envelopes.map { envelope ->
            if (envelope == null || !envelope.authBound) return@map null
            val cipher = repository.decryptCipher(envelope)
            val result = (context as? androidx.fragment.app.FragmentActivity)?.let { activity ->
                container.biometricGate.authenticate(
                    activity,
                    context.getString(R.string.profile_toggle_bio),
                    profile.target,
                    context.getString(R.string.action_cancel),
                    cipher,
                )
            } ?: BiometricGate.Result.Unavailable
            when (result) {
                BiometricGate.Result.Success, BiometricGate.Result.Unavailable -> cipher
                is BiometricGate.Result.Failed -> {
                    flash(result.message)
                    return false
                }
            }
        }
        if (ciphers.any { it != null }) {
            container.pendingAuthorisedCiphers =
                pro.zalvidor.claudectl.data.repo.ProfileRepository.CredentialCiphers(ciphers[0], ciphers[1])
        }
        return true
    }

    /** Probes the profile's host and publishes the verdict through [diagnosis]. */
    fun diagnose(profile: Profile) {
        // running = true is set before the launch so the UI shows progress at once; the launch
        // then replaces it with the result.
        _diagnosis.value = DiagnosisUi(profile.id, running = true)
        viewModelScope.launch {
            val diag = runCatching { HostProbe.probe(profile.host, profile.port) }.getOrNull()
            AppLog.d("ssh") { "probe of ${profile.hostPort}: $diag" }
            _diagnosis.value = DiagnosisUi(profile.id, running = false, verdict = diag)
        }
    }

    fun clearDiagnosis() { _diagnosis.value = null }

    fun trustHostKey(context: Context, dialog: AppDialog.HostKeyUnknown) {
        viewModelScope.launch {
            // The key is stored before connect runs again, so the retry's host-key check can pass
            // instead of raising the same dialog.
            container.knownHostRepository.accept(dialog.hostPort, dialog.keyType, dialog.base64Key)
            // Dismissing before connect keeps any dialog raised by the retry from being closed.
            dismissDialog()
            connect(context, dialog.profile) // retry now that the key is trusted
        }
    }

    /**
     * The default is read at call time, so it follows the current selection.
     */
    fun disconnect(context: Context, profileId: String? = selectedProfileId.value) {
        // With no profile given and none selected, nothing happens.
        profileId ?: return
        viewModelScope.launch {
            container.agentManager.release(profileId)
            container.connectionManager.disconnect(profileId)
            // The service stops only once no connection is usable.
            if (!connectionStatus.value.anyUsable) {
                SshForegroundService.stop(context)
            }
        }
    }

    fun forgetHostKey(host: KnownHost) {
        viewModelScope.launch { container.knownHostRepository.remove(host.id) }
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
                delay(HOST_LOAD_INTERVAL_MS)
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
            _hostLoad.update { if (load.isEmpty) it - id else it + (id to load) }
        }
    }

    fun updateWorkspaceDraft(block: (WorkspaceDraft) -> WorkspaceDraft) {
        _workspaceDraft.update(block)
    }

    /**
     * Opens the new-workspace dialog. Opened from the agent picker ([fromPicker]), the agent starts
     * once the workspace is added; reopened from the browser ([fromBrowser]), the earlier choice is
     * kept.
     */
    fun openWorkspaceDialog(path: String = "", fromPicker: Boolean = false, fromBrowser: Boolean = false) {
        val profileId = _selectedProfileId.value ?: return
        // Coming back from the browser, the earlier choice is kept.
        if (!fromBrowser) {
            startsAgentAfterWorkspace = fromPicker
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
            _files.update { it.copy(picking = false) }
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

    /** Stops each lost session and starts it again in its workspace. */
    fun resumeLostAgents(dialog: AppDialog.SessionsLost) {
        viewModelScope.launch {
            dismissDialog()
            // Workspaces are read once, so every lost agent is matched against the same list even
            // if it changes while stops are running.
            val snapshot = workspaces.value
            dialog.agents.forEach { lost ->
                container.agentManager.stop(lost.id)
                // Another server's workspace is read from the database. A lost agent whose
                // workspace is in neither is stopped but not restarted.
                (snapshot.find { it.id == lost.workspaceId } ?: container.profileRepository.workspace(lost.workspaceId))?.let { ws ->
                    this@AppViewModel.startAgent(ws, continueLast = true)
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
        showDialog(AppDialog.PickSession(workspace, loading = true, busyWith = busyWith))

        viewModelScope.launch {
            runCatching {
                // startedAt is in milliseconds and Busy wants epoch seconds, so 5_250 becomes 5.
                val busy = here.map { SessionOffer.Busy(sessionId = it.claudeSessionId, startedAtSeconds = it.startedAt / 1000) }
                val saved = container.agentManager.sessionsIn(workspace.profileId, workspace.path)
                // Skip sessions that are already open as live agents in this workspace.
                val decision = SessionOffer.decide(saved, busy)
                AppLog.d("agent") {
                    // Only an Ask decision offers sessions, so StartFresh logs 0.
                    val offered = if (decision is SessionOffer.Decision.Ask) decision.sessions.size else 0
                    "\"${workspace.name}\" has ${saved.size} saved session(s), ${here.size} agent(s) already there, $offered offered"
                }
                decision
            }
                .onSuccess { decision ->
                    when (decision) {
                        // With no sessions left to resume, a fresh agent starts without force.
                        is SessionOffer.Decision.StartFresh -> {
                            dismissDialog()
                            startAgent(workspace, false, onStarted = onStarted)
                        }
                        is SessionOffer.Decision.Ask ->
                            showDialog(
                                AppDialog.PickSession(
                                    workspace,
                                    loading = false,
                                    sessions = decision.sessions,
                                    busyWith = busyWith,
                                ),
                            )
                    }
                }
                .onFailure {
                    // On failure the picker stays open, no longer loading and with no sessions,
                    // and no agent is started.
                    showDialog(
                        AppDialog.PickSession(
                            workspace,
                            loading = false,
                            sessions = emptyList(),
                            busyWith = busyWith,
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
        startAgent(workspace, force, resume = sessionId, onStarted = onStarted)
    }

    // ── Rename agent ─────────────────────────────────────────────────────────────
    fun requestRenameAgent(agent: Agent) {
        val ws = workspaces.value.find { it.id == agent.workspaceId }

        // Orders agents by start time, oldest first. Equal start times keep their order, since the
        // sort is stable.
        val sameWorkspace = agents.value.filter { it.workspaceId == agent.workspaceId }.sortedBy { it.startedAt }
        // This is the 1-based position by start time. For agents started in the order a, b and c,
        // agent b gets 2. An agent missing from the list gets 0.
        val number = sameWorkspace.indexOfFirst { it.id == agent.id } + 1
        val defaultName = WorkspaceNaming.agentName(ws?.name ?: agent.name, number)
        showDialog(AppDialog.RenameAgent(agent, generatedName = defaultName))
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
        val profileId = selectedProfileId.value ?: return emptyList()
        return agents.value.filter { it.profileId == profileId }
    }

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
            // launches would not. If one send throws, later sequences are not sent.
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
     *  of the agent's own profile and closes the dialog. */
    fun answerPermission(agent: Agent, allow: Boolean) {
        // Read before launching. As in classifyAndSurface, the agent's own profile comes first and
        // the selected profile is used only when that one is gone.
        val profile = profileById(agent.profileId) ?: selectedProfile
        viewModelScope.launch {
            container.agentManager.answerPermission(agent.id, allow)
            if (profile != null) {
                // Falls back to "Unknown" and an empty argument when the passed agent holds no
                // pending permission.
                val tool = agent.pendingPermission?.tool ?: "Unknown"
                container.journalRepository.recordDecision(
                    profileId = profile.id,
                    agentId = agent.id,
                    workspaceName = agent.name,
                    level = agent.level,
                    invocation = ToolInvocation(tool, agent.pendingPermission?.argument ?: ""),
                    decision = ApprovalDecision.AskUser,
                )
            }
            // Closed only after the answer and the journal entry finish; if either throws, the
            // dialog stays open.
            forgetPermissionDialog(agent.id)
        }
    }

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
     * Sets [level] on [agent] and journals the change under the agent's own profile; a level whose
     * launch flags differ offers to restart the agent. With no [agentId], [level] becomes the
     * default of the profile [profileId].
     */
    private suspend fun applyLevel(
        container: AppContainer,
        profileId: String,
        agentId: String?,
        agent: Agent?,
        level: AutoApproveLevel,
        biometricConfirmed: Boolean,
    ) {
        if (agentId == null) {
            profileById(profileId)?.let { container.profileRepository.save(it.copy(defaultAutoApprove = level)) }
        } else if (agent != null) {
            container.agentManager.setLevel(agent.id, level)
            container.journalRepository.recordLevelChange(
                profileId = agent.profileId,
                agentId = agent.id,
                workspaceName = workspaces.value.firstOrNull { it.id == agent.workspaceId }?.name ?: agent.name,
                from = agent.level,
                to = level,
                biometricConfirmed = biometricConfirmed,
            )
            val allow = container.ruleRepository.patterns(agent.profileId, RuleKind.ALLOW)
            // The running agent keeps its launch flags, so a level that changes them needs a restart.
            if (level.differsAtLaunchFrom(agent.level, allow)) {
                showDialog(AppDialog.RestartForLevel(agent.id, agent.name, level))
                return
            }
        }
        // The biometric step draws nothing of its own, so it is closed here once the level is set.
        if (_dialog.value is AppDialog.BiometricForLevel3) dismissDialog()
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
            startAgent(workspace, continueLast = true, level = dialog.level, onStarted = onStarted)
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
            onResult(container.ruleRepository.add(profileId, kind, pattern))
        }
    }

    fun removeRule(rule: Rule) {
        viewModelScope.launch { container.ruleRepository.remove(rule.id) }
    }

    fun clearJournal() {
        viewModelScope.launch { container.journalRepository.clear() }
    }

    /**
     * Open the browser at [directory], or at the first workspace's path (or `~`) when none is
     * given. [pickWorkspace] opens it in picking mode.
     */
    fun openFiles(
        directory: String? = null,
        pickWorkspace: Boolean = false,
    ) {
        // Falls back to the first workspace's path, then to the home shorthand, so there is always
        // a start directory.
        val start = directory ?: workspaces.value.firstOrNull()?.path ?: "~"
        // Clearing workspaceRoot here makes browseWorkspaceRoot a no-op until the browser is
        // opened for an agent.
        _files.update { it.copy(picking = pickWorkspace, workspaceRoot = null, workspaceId = null) }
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
                workspaceId = agent.workspaceId,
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
                    error = NOT_CONNECTED,
                )
            }
            return
        }
        // The old entries stay visible while the new listing loads; only the error is cleared.
        _files.update { it.copy(directory = directory, loading = true, error = null) }
        viewModelScope.launch {
            val result = runCatching { SftpClient(connection).list(directory) }
            // A listing that comes back after the user has moved on to another folder is dropped.
            if (_files.value.directory != directory) return@launch
            result.onSuccess { entries ->
                _files.update { it.copy(loading = false, error = null, entries = entries) }
                AppLog.d("files") { "browse $directory -> ${entries.size} entries" }
                // The last folder opened in a workspace is where the browser opens next time.
                _files.value.workspaceId?.let { container.browserLocations.remember(it, directory) }
            }
            result.onFailure { error ->
                // On failure the previous entries are kept and only the error and loading flag
                // change.
                _files.update { it.copy(loading = false, error = error.message) }
                AppLog.w("files") { "browse $directory -> ${error.message}" }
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
                download = DownloadUiState(file.name, 0L, file.sizeBytes),
            )
        }
        downloadJob =
            viewModelScope.launch {
                val outcome =
                    container.downloadStore.save(file.name) { sink ->
                        val client = SftpClient(connection)
                        // Each progress callback replaces the download state. A total of zero or less falls back to
                        // the listed size, so total 0 with sizeBytes 4096 shows 4096.
                        client.download(file.path, sink) { transferred, total ->
                            _files.update {
                                it.copy(
                                    download =
                                        DownloadUiState(
                                            fileName = file.name,
                                            transferred = transferred,
                                            total = if (total > 0) total else file.sizeBytes,
                                        ),
                                )
                            }
                        }
                    }
                // Progress is cleared after every save, successful or not; on success the error
                // passed on is an empty string.
                _files.update { it.copy(download = null) }
                if (outcome.isSuccess) container.notifier.notifyDownloadFinished(file.name)
                onFinished(outcome.isSuccess, outcome.exceptionOrNull()?.message ?: "")
            }
    }

    fun clearUploadOutcome() {
        _uploadOutcome.value = null
    }

    /** Starts an upload to the current directory, asks before overwriting. */
    fun requestUpload(uri: Uri) {
        val connection = currentConnection
        if (connection == null) {
            // The file name is empty because the uri has not been described yet.
            _uploadOutcome.value = UploadOutcome.Failed("", NOT_CONNECTED)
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
            _uploadOutcome.value = UploadOutcome.Failed(pending.fileName, NOT_CONNECTED)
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
            onFinished(false, NOT_CONNECTED)
            return
        }
        // The new name is resolved against the file's own parent, not the directory being browsed.
        val target = RemotePath.child(RemotePath.parent(file.path), newName)
        viewModelScope.launch {
            val outcome = runCatching { SftpClient(connection).rename(file.path, target) }
            onFinished(outcome.isSuccess, outcome.exceptionOrNull()?.message)
            // Refreshes after either outcome.
            browse(_files.value.directory)
        }
    }

    /** Deletes [file] on the server. */
    fun deleteFile(file: RemoteFile, onFinished: (Boolean, String?) -> Unit) {
        val connection = currentConnection
        if (connection == null) {
            onFinished(false, NOT_CONNECTED)
            return
        }
        viewModelScope.launch {
            val outcome = runCatching { SftpClient(connection).delete(file.path, file.isDirectory) }
            onFinished(outcome.isSuccess, outcome.exceptionOrNull()?.message)
            // The listing is refreshed whether or not the delete succeeded, so the view shows what the
            // server now holds.
            browse(_files.value.directory)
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
            onFinished(false, NOT_CONNECTED)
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
        // before the run.
        val entry = ExecEntry(++execCounter, directory, command, startedAt = System.currentTimeMillis())
        if (connection == null) {
            _exec.update {
                it.copy(directory = directory, history = listOf(entry.copy(error = NOT_CONNECTED)) + it.history)
            }
            return
        }
        _exec.update {
            it.copy(directory = directory, running = true, history = listOf(entry) + it.history)
        }
        viewModelScope.launch {
            // Only the directory is quoted, so the command keeps its shell syntax. If the cd fails, the
            // command never runs.
            val script = "cd ${ShellQuoting.quotePath(directory)} && $command"
            // Exec failures are captured and recorded in the entry instead of propagating.
            val outcome = runCatching { connection.exec(script, timeoutMs = EXEC_TIMEOUT_MS) }
            AppLog.d("ssh") {
                val exit = outcome.getOrNull()?.exitCode
                "exec in $directory: ${command.length} chars -> exit $exit"
            }
            // Clears running and keeps only the first MAX_EXEC_HISTORY history entries. The result
            // goes to the entry with this run's id, so a rerun started meanwhile keeps its own.
            _exec.update { state ->
                state.copy(
                    running = false,
                    history =
                        state.history.map {
                            if (it.id != entry.id) return@map it
                            val error = outcome.exceptionOrNull()
                            if (error != null) {
                                // A thrown error is recorded as exit -1, with the class name used when
                                // there is no message.
                                it.copy(exitCode = -1, error = error.message ?: error.javaClass.simpleName)
                            } else {
                                val result = outcome.getOrThrow()
                                // Each stream is capped at MAX_EXEC_OUTPUT chars, and exit code -1 is
                                // reported as a timeout.
                                it.copy(
                                    stdout = result.stdout.trimEnd().take(MAX_EXEC_OUTPUT),
                                    stderr = result.stderr.trimEnd().take(MAX_EXEC_OUTPUT),
                                    exitCode = result.exitCode,
                                    error = if (result.exitCode == -1) EXEC_TIMEOUT else null,
                                )
                            }
                        }.take(MAX_EXEC_HISTORY),
                )
            }
        }
    }

    val screenBitmap: Bitmap? get() = screenViewer.bitmap

    /** Probes the remote display for the selected profile. */
    fun probeDisplay() {
        // Does nothing when no profile is selected or there is no current connection.
        val profileId = _selectedProfileId.value ?: return
        val connection = currentConnection ?: return
        viewModelScope.launch { screenViewer.probe(profileId, connection) }
    }

    fun openScreen() {
        val profileId = _selectedProfileId.value ?: return
        screenViewer.open(profileId, currentConnection)
    }
    fun startScreen(source: ScreenSource) { screenViewer.start(currentConnection, source) }
    fun submitScreenPassword(password: CharArray) { screenViewer.submitPassword(currentConnection, password) }
    fun setScreenQuality(quality: ScreenQuality) { screenViewer.setQuality(quality) }
    /** The input target of the screen UI. */
    val screenInput: ScreenViewer get() = screenViewer
    fun pauseScreen() { screenViewer.pause() }
    fun resumeScreen() { screenViewer.resume(currentConnection) }
    fun closeScreen() { screenViewer.close() }

    // ---- File viewer ----------------------------------------------------

    fun openViewer(file: RemoteFile, onReady: (FileKind) -> Unit) {
        val localFile = container.previewCache.fileFor(file.path, file.name)
        // The whole viewer state is replaced for each file, so JavaScript is off and leftover text
        // or errors are cleared until the load finishes.
        _viewer.value = ViewerUiState(
            fileName = file.name,
            remotePath = file.path,
            renderMode = true,
            javaScriptEnabled = false,
            loading = true,
        )
        viewModelScope.launch {
            val connection = currentConnection
            val result = runCatching {
                // When connected, the file is always downloaded again, overwriting any cached
                // copy. Offline, an existing cached copy is shown; with neither, the error message
                // becomes "not connected".
                if (connection != null) {
                    localFile.outputStream().use { out ->
                        SftpClient(connection).download(file.path, out)
                    }
                } else if (!localFile.isFile) {
                    throw IllegalStateException(NOT_CONNECTED)
                }
                localFile
            }
            // The copy was emptied for the download, so a failed one must not be shown later.
            if (result.isFailure && connection != null) localFile.delete()
            // A load for a file the user has since left is dropped.
            if (_viewer.value.remotePath != file.path) return@launch
            result.onSuccess { local ->
                val text = if (file.kind == FileKind.MARKDOWN) local.readText() else ""
                // Very large texts are shown unrendered.
                _viewer.update {
                    // Only Markdown files are read as text, so other kinds get an empty string and
                    // keep render mode on. A Markdown file of 1,000,001 characters opens
                    // unrendered, while one of exactly 1,000,000 is still rendered.
                    it.copy(localFile = local, markdown = text, renderMode = text.length <= ViewerUiState.MAX_RENDER_CHARS, loading = false)
                }
                // Keep the preview cache bounded.
                container.previewCache.trim()
                // onReady runs only after a successful load, never on failure.
                onReady(file.kind)
            }.onFailure { e ->
                _viewer.update { it.copy(loading = false, error = e.message) }
            }
        }
    }

    fun setRenderMode(render: Boolean) {
        _viewer.update { it.copy(renderMode = render) }
    }

    fun setJavaScriptEnabled(enabled: Boolean) {
        _viewer.update { it.copy(javaScriptEnabled = enabled) }
    }

    // Copy the viewer's local file to downloads. Needs the file to already be on
    // this device; reports success/failure to onFinished.
    fun saveViewerToDownloads(onFinished: (Boolean) -> Unit) {
        // The state and file are captured before launching, so opening another file meanwhile does
        // not change what gets saved.
        val state = _viewer.value
        val local = state.localFile
        // Without a local copy, the save fails at once and no coroutine starts.
        if (local == null) {
            onFinished(false)
            return
        }
        viewModelScope.launch {
            val saved = container.downloadStore.save(state.fileName) { sink ->
                // Only the input is closed here; the caller still owns and closes sink.
                local.inputStream().use { input -> input.copyTo(sink) }
            }
            onFinished(saved.isSuccess)
        }
    }

    // ---- Repositories shared with the UI ----------------------------------

    val settingsRepository: SettingsRepository get() = container.settingsRepository

    // Direct exposure of the notifier and biometric gate.
    val notifier: AgentNotifier get() = container.notifier
    val biometricGate: BiometricGate get() = container.biometricGate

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

package pro.zalvidor.claudectl.agent

import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.domain.Workspace
import pro.zalvidor.claudectl.ssh.ConnectionState
import pro.zalvidor.claudectl.ssh.ShellChannel
import pro.zalvidor.claudectl.ssh.SshConnection
import pro.zalvidor.claudectl.ssh.SshConnectionManager
import pro.zalvidor.claudectl.terminal.TerminalEmulator
import pro.zalvidor.claudectl.terminal.TerminalHistory
import pro.zalvidor.claudectl.terminal.TerminalKeys
import pro.zalvidor.claudectl.terminal.TerminalScreen

/**
 * Owns every agent session.
 *
 * Runs agents, plain shells included, on the connected profile hosts, inside tmux when the host
 * has it. Keeps its own session map, separate from the host sessions.
 *
 * The providers are read on each attach, so changed settings affect only sessions attached
 * afterwards.
 */
class AgentManager(
    private val scope: CoroutineScope,
    /**
     * The shared app connections. Agents reuse the host SSH connections.
     */
    internal val connections: SshConnectionManager,
    private val idleThresholdMillisProvider: () -> Long,
    /** Live tmux scrollback depth, read on every attach. */
    private val scrollbackLinesProvider: () -> Int = { TerminalEmulator.DEFAULT_SCROLLBACK },
    /** Builds the localized notice shown when the remote history was longer than the configured limit. */
    private val historyTruncatedNotice: (Int) -> String = { "" },
    private val usageEnabledProvider: () -> Boolean = { false },
    /**
     * Whether the Main screen itself renders the Claude screen; handed to the
     * agent settings file.
     */
    private val mainScreenTuiProvider: () -> Boolean = { false },
    /**
     * Whether the app keeps the host machine from sleeping while an agent works.
     * Applies to home-PC hosts only.
     */
    private val keepHostAwakeProvider: () -> Boolean = { false },
    /**
     * The reason string handed to the host's sleep-inhibition lock, built from
     * the agent's name.
     */
    private val sleepInhibitReason: (String) -> String = { "ClaudeCtl: $it" },
) {
    /**
     * Held for the whole of start, so two concurrent starts cannot compute the same set of taken
     * names and pick the same ordinal.
     */
    private val mutex = Mutex()
    // Insertion order is kept, so per-host lists and "first" matches follow the order agents were
    // added.
    /**
     * Keyed by agent id in insertion order; attaching the same id again replaces the session but
     * keeps its original position.
     */
    private val sessions = LinkedHashMap<String, AgentSession>()            // agent id -> session

    private val _agents = MutableStateFlow<List<Agent>>(emptyList())
    /** Observable roster of agents: every agent, sorted by status rank then name. */
    val agents: StateFlow<List<Agent>> = _agents.asStateFlow()

    /**
     * Holds up to 32 undelivered signals and then drops the oldest, so tryEmit never suspends or
     * fails and a slow collector misses older signals.
     */
    private val _events = MutableSharedFlow<Signal>(
        extraBufferCapacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<Signal> = _events.asSharedFlow()

    /**
     * Workspace id of the last continue request that had no history to continue; null until one
     * happens.
     */
    private val _lastResumeFellBack = MutableStateFlow<String?>(null)
    /** Set when a resume fell back; cleared with [clearResumeFellBack]. */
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

    // ------------------------------------------------------------------
    // Starting agents and terminals.
    // ------------------------------------------------------------------

    // Starts Claude Code agents on a profile's host, inside tmux when the host has it.
    suspend fun start(
        profile: Profile,
        workspace: Workspace,
        level: AutoApproveLevel,
        allowRules: List<String>,
        initialPrompt: String? = null,
        resume: String? = null,
        continueLast: Boolean = false,
        force: Boolean = false,
    ): Result<Agent> = mutex.withLock {
        // Refusals are returned as a failed result, never thrown.
        checkStart(profile, workspace, force)?.let { refusal ->
            AppLog.w(TAG) { "start refused for \"${workspace.name}\" (${workspace.path}): $refusal" }
            return Result.failure(StartRefusedException(refusal))
        }
        val connection = connectionOf(profile.id)
            ?: return Result.failure(StartRefusedException(StartRefusal.NotConnected))
        val absoluteDirectory = resolveDirectory(connection, workspace.path)
            ?: run {
                AppLog.w(TAG) { "workspace directory ${workspace.path} not found on the server" }
                return Result.failure(StartRefusedException(StartRefusal.MissingDirectory(workspace.path)))
            }
        // Checked on the host the agent will actually run on, and pinned for the session's lifetime.
        val tmuxEnabled = tmuxAvailableOn(profile.id)
        // A continue request with no Claude history in the directory falls back to a fresh
        // session.
        val continueWithHistory = continueLast && hasHistory(connection, absoluteDirectory)
        if (continueLast && !continueWithHistory) {
            AppLog.w(TAG) { "no Claude history for $absoluteDirectory; starting a fresh session instead" }
            _lastResumeFellBack.value = workspace.id
        }
        // Made before the status line is installed, so the hook and the CLAUDECTL_AGENT variable
        // carry the same id.
        val newAgentId = UUID.randomUUID().toString()
        // Short-circuits, so installStatusLine is never called while usage is disabled.
        val useStatusLine = usageEnabledProvider() && installStatusLine(connection, newAgentId)
        val settingsWritten = writeSettingsFile(connection, useStatusLine)
        val inhibit = sleepInhibitor(connection, profile, workspace.name)
        val launch = ClaudeLaunch(
            workingDirectory = workspace.path,
            model = workspace.model,
            level = level,
            allowRules = allowRules,
            initialPrompt = initialPrompt,
            continueLast = continueWithHistory,
            resume = resume,
            settingsFile = AgentSettingsFile.PATH.takeIf { settingsWritten },
            environment = buildMap {
                if (useStatusLine) put(UsageStatusLine.AGENT_ENV, newAgentId)
                // The first element of the pair gives the bus address; the second is the reason
                // the inhibitor gives.
                if (inhibit != null) put(
                    SleepInhibitor.BUS_VARIABLE,
                    SleepInhibitor.busAddress(inhibit.first),
                )
            },
            sleepInhibitReason = inhibit?.second,
        )
        // Session names already taken: ours still listed by tmux on the host, plus those tracked here.
        val taken = buildSet {
            // If listing fails, this falls back to an empty string, and only the names tracked
            // here count.
            addAll(
                TmuxSession.ourSessions(
                    runCatching { connection.exec(TmuxSession.LIST).stdout }
                        .getOrDefault(""),
                ),
            )
            addAll(sessions.values.map { it.agent.tmuxSession })
        }
        // The same ordinal names both the tmux session and the agent, so the two stay in step.
        val ordinal = WorkspaceNaming.nextFreeOrdinal(profile.id, workspace.path, taken)
        val tmuxSession = WorkspaceNaming.sessionName(profile.id, workspace.path, ordinal)
        val claudeCommand = ClaudeCommandBuilder.shellCommand(launch)
        val command = if (tmuxEnabled) {
            TmuxSession.attachOrCreate(
                sessionName = tmuxSession,
                workingDirectory = workspace.path,
                command = claudeCommand,
                historyLines = scrollbackLinesProvider(),
            )
        } else {
            claudeCommand
        }
        val agent = Agent(
            id = newAgentId,
            profileId = profile.id,
            workspaceId = workspace.id,
            name = WorkspaceNaming.agentName(workspace.name, ordinal),
            path = workspace.path,
            tmuxSession = tmuxSession,
            model = workspace.model,
            level = level,
            startedAt = System.currentTimeMillis(),
            lastActivityAt = System.currentTimeMillis(),
            status = AgentStatus.STARTING,
            persistent = tmuxEnabled,
            claudeSessionId = resume,
        )
        AppLog.d(TAG) {
            "start \"${agent.name}\" in ${absoluteDirectory} (tmux=${tmuxEnabled}, session=${tmuxSession}) " +
                "autoApprove=${level.name.lowercase()}"
        }
        // Failures from attaching or starting the background loops become a failed result.
        runCatching {
            attach(connection, agent, command)
            ensureTicking()
            ensureUsagePolling()
            agent
        }
            .onFailure { error ->
                AppLog.e(TAG, error) { "failed to start \"${agent.name}\"" }
            }
    }

    private fun startMessage(
        agent: Agent,
        resolvedDirectory: String,
        tmuxAvailable: Boolean,
        sessionName: String,
        level: AutoApproveLevel,
    ): String =
        "starting \"${agent.name}\" in ${agent.path} -> $resolvedDirectory " +
            "(tmux=${if (tmuxAvailable) sessionName else "no"}, model=${agent.model}, level=$level)"

    /** Open a plain terminal with no Claude in it, in [directory] on the
     * server of [profile], inside tmux when the server has it.
     *
     * [baseName] feeds [WorkspaceNaming] for the terminal's name; it is never
     * part of the tmux session name. */
    public suspend fun startShell(
        profile: Profile,
        baseName: String,
        directory: String = ShellSession.DEFAULT_DIRECTORY,
    ): Result<Agent> {
      // The lock covers listing sessions, choosing a name and attaching, so other calls holding
      // this mutex cannot pick the same session name in between.
      return mutex.withLock {
        val connection = connectionOf(profile.id)
        if (connection == null) {
            Result.failure(StartRefusedException(StartRefusal.NotConnected))
        } else {
            // The resolved path only proves the folder exists and goes into the log; the command
            // is built from the directory as given.
            val resolved = resolveDirectory(connection, directory)
            if (resolved == null) {
                AppLog.w("agent") { "terminal directory $directory not found on the server" }
                Result.failure(StartRefusedException(StartRefusal.MissingDirectory(directory)))
            } else {
            val tmuxAvailable = tmuxAvailableOn(profile.id)
            // The session to open has to skip both the sessions still open on
            // the server and the ones this profile's agents already use.
            val open = runCatching {
                // tmux ls exits non-zero when no tmux server runs; `|| true` keeps that from
                // failing, and any failure yields an empty listing, so only tracked names are then
                // skipped.
                connection.exec(TmuxSession.LIST).stdout
            }.getOrDefault("")
                .let { TmuxSession.ourSessions(it) }
                .toSet()
            val tracked = agentsOf(profile.id).map { it.tmuxSession }.toSet()
            val sessionName = ShellSession.sessionToOpen(open, tracked)
            val ordinal = ShellSession.ordinalOf(sessionName)
            // Without tmux the terminal only changes into the directory, but the chosen session
            // name is still stored on the agent, and persistent records which case applied.
            val command = if (tmuxAvailable) {
                TmuxSession.attachOrCreate(
                    sessionName = sessionName,
                    workingDirectory = directory,
                    command = null,
                    historyLines = scrollbackLinesProvider(),
                )
            } else {
                "cd ${ShellQuoting.quotePath(directory)}"
            }
            val agent = Agent(
                id = UUID.randomUUID().toString(),
                profileId = profile.id,
                workspaceId = "",
                name = WorkspaceNaming.agentName(baseName, ordinal),
                path = directory,
                tmuxSession = sessionName,
                model = "",
                level = AutoApproveLevel.OFF,
                startedAt = System.currentTimeMillis(),
                lastActivityAt = System.currentTimeMillis(),
                status = AgentStatus.RUNNING,
                persistent = tmuxAvailable,
                kind = AgentKind.SHELL,
            )
            AppLog.d("agent") {
                "opening terminal \"${agent.name}\" in $directory -> $resolved " +
                    "(tmux=${if (tmuxAvailable) sessionName else "no"})"
            }
            // ensureTicking runs only after attach succeeds; any failure is logged and returned as
            // a failed Result.
            runCatching {
                attach(connection, agent, command)
                ensureTicking()
                agent
            }.onFailure { AppLog.e("agent", it) { "failed to open terminal \"${agent.name}\"" } }
            }
          }
      }
    }

    public fun clearResumeFellBack() {
        _lastResumeFellBack.value = null
    }

    /** The saved Claude conversations of [path]; none when the profile is not
     * connected, the folder is missing or the listing fails. */
    public suspend fun sessionsIn(profileId: String, path: String): List<ClaudeSession> {
        val connection = connectionOf(profileId) ?: return emptyList()
        val resolved = resolveDirectory(connection, path) ?: return emptyList()
        // Only the listing command is guarded here; Result.map rethrows anything thrown by
        // parseSessions, so that leaves this method.
        return runCatching {
            connection.exec(ClaudeProjects.listSessionsCommand(resolved)).stdout
        }
            .map(ClaudeProjects::parseSessions)
            .onFailure { AppLog.w("agent") { "listing sessions of $path failed: ${it.message}" } }
            .getOrDefault(emptyList())
    }

    /**
     * Whether [absoluteDirectory] (a directory path on the remote [connection]'s host) already has Claude
     * session history, probed over SSH. A failed probe counts as "no history". See [ClaudeProjects].
     */
    private suspend fun hasHistory(connection: SshConnection, absoluteDirectory: String): Boolean =
        runCatching {
            val probe = ClaudeProjects.hasHistoryProbe(absoluteDirectory)
            // Only stdout is examined; the exit status is left to probeSaysYes's reading of the
            // output.
            connection.exec(probe).stdout
        }.map { ClaudeProjects.probeSaysYes(it) }
            .getOrDefault(false)

    /**
     * Create [path] (and any missing parents) with `mkdir -p` on the remote host of [profileId] and return
     * its canonical absolute path, or a failure.
     */
    public suspend fun createDirectory(profileId: String, path: String): Result<String> {
        val connection = connectionOf(profileId)
            ?: return Result.failure(StartRefusedException(StartRefusal.NotConnected))
        val quoted = ShellQuoting.quotePath(path)
        // Chaining with && stops at the first failing step, so pwd prints the resolved path only
        // after the directory exists and can be entered.
        val created = runCatching { connection.exec("mkdir -p $quoted && cd $quoted && pwd") }
        // The path is taken only when the command exits successfully and prints something, so a
        // zero exit with empty output still counts as a failure.
        val absolute = created.getOrNull()?.takeIf { it.isSuccess }?.stdout?.trim().orEmpty()
        if (absolute.isNotEmpty()) {
            AppLog.d("agent") { "created workspace directory $path -> $absolute" }
            return Result.success(absolute)
        }
        AppLog.w("agent") { "failed to create workspace directory $path: ${created.exceptionOrNull()?.toString() ?: created.getOrNull()?.stderr?.trim()}" }
        // A thrown exec error is reported as is; a non-zero exit or empty output becomes
        // MissingDirectory for the requested path.
        return Result.failure(created.exceptionOrNull() ?: StartRefusedException(StartRefusal.MissingDirectory(path)))
    }

    /**
     * The canonical absolute path of [path] on the remote [connection]'s host, or null when it does not
     * exist (or cannot be entered). Entering it with `cd` and printing `pwd` makes this both an existence
     * check and a normaliser.
     */
    private suspend fun resolveDirectory(connection: SshConnection, path: String): String? =
        runCatching {
            // Any thrown error and empty output both map to null.
            connection.exec("cd ${ShellQuoting.quotePath(path)} 2>/dev/null && pwd").stdout.trim()
        }.getOrNull()?.ifEmpty { null }

    /** Open a PTY shell, run [command] in it, and feed its output to the agent's emulator. */
    private suspend fun attach(connection: SshConnection, agent: Agent, command: String) {
        // The shell and the emulator share a fixed 100x30 grid.
        val channel = connection.openShell(DEFAULT_COLUMNS, DEFAULT_ROWS)
        AppLog.d("agent") { "channel open for \"${agent.name}\" (${connection.channelCount} on this session)" }
        val emulator = TerminalEmulator(DEFAULT_COLUMNS, DEFAULT_ROWS, scrollbackLimit = scrollbackLinesProvider())
        // Replay the stored conversation into the emulator before the live stream starts.
        preloadHistory(connection, agent, emulator)
        val session = AgentSession(
            agent = agent,
            channel = channel,
            emulator = emulator,
            detector = ActivityDetector(idleThresholdMillisProvider()),
        )
        sessions[agent.id] = session
        publishAgents() // publish as soon as the session exists, before any output arrives
        session.readerJob = scope.launch { readerLoop(channel, session, agent) }
        // Start the agent by typing the command into the freshly opened shell.
        channel.write(command + "\n")
    }

    /**
     * Feeds [channel]'s output to [session]'s emulator and detector until the channel ends, then
     * reports the close.
     */
    @OptIn(FlowPreview::class)
    private suspend fun readerLoop(channel: ShellChannel, session: AgentSession, agent: Agent) {
        // Each chunk is written to the emulator before publishing, so the detector reads a screen that
        // includes it.
        channel.output().onEach { chunk ->
            session.emulator.write(chunk)
            session.publish()
        }
            // The screen is judged once its output pauses (and when it ends), so a frame that comes
            // in several chunks is judged whole, not half drawn.
            .debounce(FRAME_SETTLE_MS)
            .collect { handle(session, session.detector.onOutput(session.emulator.tailText(TAIL_LINES))) }
        // Runs only after the output flow completes, when the exit status can be read.
        handle(session, session.detector.onChannelClosed(channel.exitStatus))
        connections.reportChannelClosed(agent.profileId, "channel of \"${agent.name}\" closed")
    }

    /**
     * Feeds saved history from the agent's tmux pane into the emulator, placed
     * before the live screen.
     *
     * @return whether any history was written to the emulator.
     */
    private suspend fun preloadHistory(
        connection: SshConnection,
        agent: Agent,
        emulator: TerminalEmulator,
    ): Boolean {
        // Non-persistent agents are never preloaded.
        if (!agent.persistent) return false
        // Read once, so the capture size and the truncation notice quote the same limit.
        val vtLimit = scrollbackLinesProvider()
        // The pane height tells live history from the fixed screen below it.
        suspend fun capture(): SshConnection.ExecResult =
            connection.exec(TmuxSession.capturePane(agent.tmuxSession, vtLimit))
        // If the height query throws or its output does not parse, 30 rows are assumed, so
        // preloading still goes ahead with an estimated screen size.
        val paneHeight = runCatching {
            connection.exec(TmuxSession.paneHeight(agent.tmuxSession)).stdout
        }.getOrNull()?.let(TmuxSession::parsePaneHeight) ?: DEFAULT_ROWS
        // A thrown exec or a nonzero exit status leaves the emulator untouched and reports false.
        val output = runCatching { capture() }.getOrNull()
            ?.takeIf { it.exitCode == 0 }?.stdout ?: return false
        val history = TerminalHistory.beforeScreen(
            output, paneHeight, vtLimit, historyTruncatedNotice(vtLimit),
        )
        // When no history precedes the screen, nothing is written and false is returned.
        if (history.isEmpty()) return false
        emulator.write(history)
        // tmux's alternate screen hides the main grid, so the history lines still on it are
        // scrolled up into the scrollback.
        emulator.write("\n".repeat(emulator.rows - 1))
        AppLog.d("agent") {
            "preloaded ${history.count { it == '\n' }} history line(s) for \"${agent.name}\""
        }
        return true
    }

    /** Re-attaches a profile's persistent agents to their surviving tmux sessions; agents that cannot be re-attached are marked as failed. */
    suspend fun reattachAll(profileId: String): Unit = mutex.withLock {
        // Without a connection, nothing is touched and agents keep their current status.
        val connection = connectionOf(profileId) ?: return
        // If listing the tmux sessions fails, treat it as an empty listing.
        val liveTmux = TmuxSession.ourSessions(
            runCatching { connection.exec(TmuxSession.LIST).stdout }
                .getOrDefault(""),
        ).toSet()
        val profileSessions = sessions.values.filter { it.agent.profileId == profileId }
        AppLog.d("agent") { "re-attaching ${profileSessions.size} agent(s); ${liveTmux.size} tmux session(s) alive" }
        val lostAgents = ArrayList<Agent>()
        for (existing in profileSessions.toList()) {
            val agent = existing.agent
            // Captured before any update, since the status is later set to ERROR or reconciled.
            val wasRunning = agent.status == AgentStatus.RUNNING
            // The old reader stops before the emulator may be carried over, so it cannot write
            // into the new session's view.
            existing.readerJob?.cancel()
            runCatching { existing.channel.close() }

            // A persistent agent whose tmux session is gone is marked failed and reported; the
            // batch warning below fires only when no tmux session survived at all.
            if (agent.persistent && agent.tmuxSession !in liveTmux) {
                AppLog.w("agent") { "tmux session ${agent.tmuxSession} is gone; \"${agent.name}\" did not survive" }
                update(existing) { it.copy(status = AgentStatus.ERROR) }
                lostAgents += existing.agent
                _events.tryEmit(Signal.Failed(existing.agent, "tmux session ${agent.tmuxSession} is gone"))
                continue
            }

            // A non-persistent agent has nothing to re-attach to.
            if (!agent.persistent) {
                update(existing) { it.copy(status = AgentStatus.ERROR) }
                continue
            }

            // Re-attach the surviving tmux session on a fresh channel and emulator.
            val freshAgent = existing.agent
            val attach = TmuxSession.attach(freshAgent.tmuxSession)
            runCatching {
                // The shell size must match the carried-over emulator's grid (the size the view
                // last set) so tmux redraws to the same grid.
                val columns = existing.emulator.columns
                val rows = existing.emulator.rows
                val channel = connection.openShell(columns, rows)
                val fresh = TerminalEmulator(columns, rows, scrollbackLinesProvider())
                val hadHistory = preloadHistory(connection, freshAgent, fresh)
                // The fresh emulator is used only if history loaded; otherwise the old screen
                // stays.
                val carry = if (hadHistory) fresh else existing.emulator  // never wipe the view
                val newSession = AgentSession(existing.agent, channel, carry, existing.detector)
                // Keep the tab's visibility on the new session.
                newSession.visible = existing.visible
                sessions[agent.id] = newSession
                // The reader starts before the attach command so the tmux redraw is not missed.
                newSession.readerJob = scope.launch { readerLoop(channel, newSession, freshAgent) }
                channel.write(attach + "\n")
                // Runs under the mutex, so other callers wait 1200 ms per re-attached agent.
                delay(RECONCILE_DELAY_MS)   // let the tmux redraw land in the emulator before detecting
                // Reconcile the detector with the redrawn screen, given whether the agent was
                // running before the drop.
                handle(
                    newSession,
                    newSession.detector.reconcileAfterReconnect(
                        newSession.emulator.tailText(TAIL_LINES), wasRunning,
                    ),
                )
            }.onFailure {
                update(existing) { agentValue -> agentValue.copy(status = AgentStatus.ERROR) }
            }
        }
        // One publish after the loop covers every status change above.
        publishAgents()
        // Every persistent tmux session is gone: report all lost agents at once.
        if (lostAgents.isNotEmpty() && liveTmux.isEmpty()) {
            AppLog.w("agent") { "all ${lostAgents.size} persistent agent(s) lost their tmux sessions \u2014 host rebooted?" }
            _events.tryEmit(Signal.SessionsLost(lostAgents.toList()))
        }
    }

    // ------------------------------------------------------------------
    // Input.
    // ------------------------------------------------------------------

    suspend fun sendPrompt(agentId: String, text: String) {
        val session = sessions[agentId] ?: return
        // The draft is cleared before sending, even if a write then fails.
        session.draft = ""
        val bracketed = session.emulator.bracketedPaste
        val writes = TerminalKeys.submission(text, bracketed)
        AppLog.d("agent") {
            "prompt to \"${session.agent.name}\": ${text.length} chars, ${writes.sumOf { it.size }} bytes, bracketed=$bracketed"
        }
        // Run detection now instead of waiting for the reader's next redraw.
        // Before the writes, so the reply (a permission prompt, say) is judged after it and stays.
        handle(session, session.detector.onOutput(""))
        update(session) {
            it.copy(status = AgentStatus.RUNNING, lastActivityAt = System.currentTimeMillis())
        }
        for ((index, write) in writes.withIndex()) {
            // Writes after the first are spaced 40 ms apart, so a three-part submission takes at
            // least 80 ms while the first part goes out at once.
            if (index > 0) delay(TerminalKeys.SUBMIT_DELAY_MILLIS)
            session.channel.write(write)
        }
    }

    suspend fun sendKey(agentId: String, bytes: ByteArray) {
        val session = sessions[agentId] ?: return
        session.channel.write(bytes)
    }

    /** Sends [command] as the key sequence from [SlashCommands.keySequence]. */
    suspend fun sendCommand(agentId: String, command: SlashCommand) {
        val session = sessions[agentId] ?: return
        AppLog.d("agent") { "command ${command.command} to \"${session.agent.name}\"" }
        for ((index, write) in SlashCommands.keySequence(command).withIndex()) {
            if (index > 0) delay(TerminalKeys.SUBMIT_DELAY_MILLIS)
            session.channel.write(write)
        }
        // Only the activity time is touched; the status stays as it is.
        update(session) { it.copy(lastActivityAt = System.currentTimeMillis()) }
    }

    suspend fun resize(agentId: String, columns: Int, rows: Int) {
        val session = sessions[agentId] ?: return
        session.emulator.resize(columns, rows)
        session.channel.resize(columns, rows)
        // Forced, so the new size is published even when the content is unchanged.
        session.publish(force = true)
    }

    suspend fun answerPermission(agentId: String, allow: Boolean) {
        val session = sessions[agentId] ?: return
        // The answer keys are derived from the option list currently on screen, so they must be
        // computed before anything else is written.
        val writes = OptionListParser.answerKeys(session.emulator.tailText(OptionListParser.SEARCH_DEPTH), allow)
        for (write in writes) session.channel.write(write)
        update(session) { it.copy(status = AgentStatus.RUNNING, pendingPermission = null) }
        handle(session, session.detector.onUserDecision())
    }

    // ------------------------------------------------------------------
    // Stopping.
    // ------------------------------------------------------------------

    suspend fun stop(agentId: String) {
        mutex.withLock {
            val session = sessions.remove(agentId) ?: return
            AppLog.d("agent") { "stopping \"${session.agent.name}\" (tmux kill=${session.agent.persistent})" }
            session.readerJob?.cancel()
            if (session.agent.persistent) {
                // Persistent agents run inside tmux; kill the tmux session as well.
                runCatching {
                    connectionOf(session.agent)?.exec(TmuxSession.kill(session.agent.tmuxSession))
                }
            }
            // The channel is closed even if the tmux kill above threw, and a failing close still
            // lets the list publish and ticking stop.
            runCatching { session.channel.close() }
            publishAgents()
            // Removing the last session stops ticking; later stops of unknown ids return before
            // reaching this.
            if (sessions.isEmpty()) stopTicking()
        }
    }

    suspend fun stopGracefully(agentId: String): StopOutcome {
        val session = sessions[agentId] ?: return StopOutcome.GONE
        val agent = session.agent
        // The single-agent stop reuses the batch path, and an id missing from its result counts as
        // GONE.
        return stopGracefully(listOf(agent))[agentId] ?: StopOutcome.GONE
    }

    /**
     * Gracefully stops every agent of [profileId]. The agents are collected under [mutex];
     * the stop itself runs after the lock is released.
     */
    suspend fun stopSessions(profileId: String): Map<String, StopOutcome> {
        val agents = mutex.withLock { agentsOf(profileId) }
        return stopGracefully(agents)
    }

    private suspend fun stopGracefully(targets: List<Agent>): Map<String, StopOutcome> =
        if (targets.isEmpty()) {
            // With no agents there is no profile to stop, so the result is an empty map.
            emptyMap()
        } else {
            targets
                .groupBy { it.profileId }
                .entries
                .fold(emptyMap()) { acc, (profileId, group) ->
                    // Profiles are stopped one after another; the outcomes are merged by agent id.
                    acc + (stopGracefullyOn(profileId, group))
                }
        }

    /**
     * Graceful shutdown for every persistent agent of one profile.
     *
     * Cleanup still runs for every agent afterwards, even when nothing had to
     * be killed here — the channels live locally and must be closed.
     */
    private suspend fun stopGracefullyOn(
        profileId: String,
        targets: List<Agent>,
    ): Map<String, StopOutcome> {
        val conn = connectionOf(profileId)
        val persistent = targets.filter { it.persistent }
        // Persistent agents are keyed by tmux session name; if two share a name, the later one in
        // the list wins.
        val bySession = persistent.associate { it.tmuxSession to it }
        AppLog.d("agent") { "graceful stop of ${targets.size} agent(s), ${bySession.size} in tmux" }
        val outcomeByAgentId =
            if (conn == null || bySession.isEmpty()) {
                // Nothing durable on this host: just close our side.
                targets.forEach { runCatching { sendExit(it.id) } }
                emptyMap()
            } else {
                GracefulStop.run(
                    sessionNames = bySession.keys.toList(),
                    aliveSessions = {
                        runCatching {
                            // A missing tmux server or a failed exec yields an empty set, and "||
                            // true" keeps the command's exit status zero.
                            TmuxSession
                                .parseList(
                                    conn.exec(TmuxSession.LIST).stdout,
                                ).toSet()
                        }.getOrDefault(emptySet())
                    },
                    // Unknown session names are ignored, and nothing is sent.
                    sendExit = { sessionName ->
                        bySession[sessionName]?.let { sendExit(it.id) }
                    },
                    kill = { sessionName ->
                        runCatching { conn.exec(TmuxSession.kill(sessionName)) }
                        AppLog.d("agent") { "stop $sessionName: killed" }
                    },
                    wait = { delay(it) },
                )
            }
        // Local cleanup runs for every target whatever the graceful outcome, since the channels
        // must close either way.
        targets.forEach { stop(it.id) }
        val outcomes =
            targets.associate { agent ->
                agent.id to (outcomeByAgentId[agent.tmuxSession] ?: StopOutcome.CLEAN)
            }
        AppLog.d("agent") { "graceful stop: " + outcomes.values.groupingBy { it }.eachCount().toString() }
        return outcomes
    }

    /**
     * Types the exit command into an agent's terminal. A plain shell gets the
     * line cleared, its exit command and Enter; an agent CLI first gets Esc to
     * leave any overlay before the same sequence with the CLI's exit command.
     */
    suspend fun sendExit(agentId: String) {
        // An unknown agent id is ignored silently.
        val s = sessions[agentId] ?: return
        if (s.agent.isShell) {
            // A human prompt: clear the typed line, then type the shell's exit.
            s.channel.write(TerminalKeys.CTRL_U)
            delay(TerminalKeys.SUBMIT_DELAY_MILLIS)
            s.channel.write(ShellSession.EXIT_COMMAND)
            delay(TerminalKeys.SUBMIT_DELAY_MILLIS)
            s.channel.write(TerminalKeys.ENTER)
            return
        }
        // Esc closes any overlay the CLI drew (help, settings) and drops back
        // to the input prompt.
        s.channel.write(TerminalKeys.ESCAPE)
        // Each keystroke is written separately, with a 40 ms pause before the next.
        delay(TerminalKeys.SUBMIT_DELAY_MILLIS)
        s.channel.write(TerminalKeys.CTRL_U) // clears the typed line
        delay(TerminalKeys.SUBMIT_DELAY_MILLIS)
        s.channel.write(EXIT_COMMAND)
        delay(TerminalKeys.SUBMIT_DELAY_MILLIS)
        s.channel.write(TerminalKeys.ENTER)
    }

    /** Closes every agent's channel, forgets all agents and stops ticking. */
    suspend fun stopAll() {
        mutex.withLock {
            for (session in sessions.values) {
                session.readerJob?.cancel()
                // A failing close is ignored, so the remaining channels are still closed.
                runCatching { session.channel.close() }
            }
            sessions.clear()
            publishAgents()
            stopTicking()
        }
    }

    /** Closes and removes the agents of [profileId] — when the user disconnects the server. */
    suspend fun release(profileId: String) {
        mutex.withLock {
            // Filtering into a list first lets the loop remove entries from the map without
            // iterating it.
            val released = sessions.values.filter { it.agent.profileId == profileId }
            if (released.isNotEmpty()) {
                AppLog.d("agent") { "releasing ${released.size} agent(s) of a disconnected server" }
                for (session in released) {
                    session.readerJob?.cancel()
                    runCatching { session.channel.close() }
                    sessions.remove(session.agent.id)
                }
                publishAgents()
                // Ticking continues while any agent of another profile remains.
                if (sessions.isEmpty()) stopTicking()
            }
        }
    }

    // ------------------------------------------------------------------
    // Roster updates.
    // ------------------------------------------------------------------

    /** Sets the agent's auto-approve level. */
    fun setLevel(agentId: String, level: AutoApproveLevel) {
        val session = sessions[agentId] ?: return
        update(session) { it.copy(level = level) }
    }

    /** Sets a display name (trimmed, at most 40 characters); empty → [fallback]. */
    fun rename(agentId: String, name: String, fallback: String) {
        val session = sessions[agentId] ?: return
        // Trims before truncating: a 50-character name keeps its first 40 characters, and a
        // whitespace-only name falls back.
        val clean = name.trim().take(MAX_NAME_LENGTH)
        update(session) { it.copy(name = clean.ifEmpty { fallback }) }
        _events.tryEmit(Signal.StatusChanged(session.agent))
    }

    /** Clears a pending permission once the user has answered it and returns the agent to RUNNING. */
    fun clearPermission(agentId: String) {
        val session = sessions[agentId] ?: return
        // Without a pending permission, the detector is not told of a user decision.
        if (session.agent.pendingPermission == null) return
        update(session) { it.copy(status = AgentStatus.RUNNING, pendingPermission = null) }
        handle(session, session.detector.onUserDecision())
    }

    /**
     * Sets the permission awaiting approval for [agentId]; null clears it. A non-null one moves the
     * agent to AWAITING_PERMISSION, a null one keeps the current status.
     */
    fun markPermission(agentId: String, pending: PendingPermission?) {
        val session = sessions[agentId] ?: return
        update(session) { it.copy(pendingPermission = pending, status = if (pending != null) AgentStatus.AWAITING_PERMISSION else it.status) }
    }

    // ------------------------------------------------------------------
    // Activity detection.
    // ------------------------------------------------------------------

    /** Once per second, feeds a tick to every session's detector and republishes the session. */
    private fun ensureTicking() {
        // Calling this while the loop is active does nothing, so only one tick loop runs.
        if (tickJob?.isActive == true) return
        tickJob = scope.launch {
            while (isActive) {
                delay(TICK_MS)
                // Copies the sessions first, so this pass works on a fixed list; a session
                // released during the pass still gets this tick.
                val current = sessions.values.toList()
                for (session in current) {
                    handle(session, session.detector.onTick())
                    session.publish()
                }
            }
        }
    }

    private fun stopTicking() {
        // Stops the usage job along with the tick loop.
        tickJob?.cancel()
        tickJob = null
        usageJob?.cancel()
        usageJob = null
    }

    /** Applies detected events; shells only take status changes. */
    internal fun handle(session: AgentSession, detected: List<AgentEvent>) {
        val events = if (session.agent.isShell) {
            detected.filterIsInstance<AgentEvent.StatusChanged>()
        } else {
            detected
        }
        // With nothing left after filtering, no StatusChanged signal is emitted.
        if (events.isEmpty()) return
        events.forEach { event ->
            when (event) {
                is AgentEvent.StatusChanged -> {
                    val to = event.to
                    // Leaving the prompt (its answer drawn, or output that no longer shows it) ends it.
                    update(session) { it.copy(status = to, pendingPermission = it.pendingPermission.takeIf { to == AgentStatus.AWAITING_PERMISSION }) }
                }

                is AgentEvent.PermissionRequested -> {
                    // Without a tool in the event, the invocation is read from the screen tail.
                    val fromScreen = if (event.tool == null) {
                        // A null result leaves tool and argument null in the pending permission.
                        PermissionPromptPatterns.extractInvocation(session.emulator.tailText(64))
                    } else {
                        null
                    }
                    update(session) {
                        it.copy(
                            pendingPermission = PendingPermission(
                                event.tool ?: fromScreen?.first,
                                event.argument ?: fromScreen?.second,
                                null,
                                System.currentTimeMillis(),
                            ).let { fresh ->
                                // A redraw of the same prompt keeps the stop-list pattern marked on it.
                                val same = it.pendingPermission?.takeIf { p -> p.tool == fresh.tool && p.argument == fresh.argument }
                                fresh.copy(blockedByPattern = same?.blockedByPattern)
                            },
                        )
                    }
                    _events.tryEmit(Signal.PermissionRequested(session.agent))
                }

                is AgentEvent.Finished -> _events.tryEmit(
                    Signal.Finished(session.agent, event.asking),
                )
            }
        }
        // One StatusChanged signal per batch, sent after all its events are applied.
        _events.tryEmit(Signal.StatusChanged(session.agent))
    }

    // ------------------------------------------------------------------
    // Host setup at start.
    // ------------------------------------------------------------------

    /**
     * Installs the usage status line on the remote side, chaining the user's own status line read
     * from the current `settings.json`. Keeps the ids of the open non-shell agents plus [newAgentId].
     * Returns whether the install command succeeded.
     */
    private suspend fun installStatusLine(connection: SshConnection, newAgentId: String): Boolean {
        // The `|| true` makes a missing file yield empty output instead of a failure; an exec
        // failure gives null and no chain.
        val settings = runCatching {
            connection.exec(UsageStatusLine.USER_SETTINGS_COMMAND).stdout
        }.getOrNull()
        val chain = settings?.let { UsageStatusLine.chainFrom(it) }
        // Shell agents are left out of the kept ids.
        val keep = sessions.values.filter { !it.agent.isShell }.map { it.agent.id } + newAgentId
        val result = runCatching {
            connection.exec(UsageStatusLine.installCommand(chain, keep))
        }.getOrNull()
        // A null result, from an exec that threw, also counts as not installed.
        if (result?.exitCode != 0) {
            AppLog.w("agent") { "usage status line not installed: ${result?.stderr?.trim() ?: "no result"}" }
            return false
        }
        AppLog.d("agent") { "usage status line installed" + if (chain != null) " (chaining the user's own)" else "" }
        return true
    }

    /**
     * Probes the host for a sleep-inhibition bus. Returns the bus path and the
     * lock reason, or null when the host should not or cannot be kept awake.
     */
    private suspend fun sleepInhibitor(
        connection: SshConnection,
        profile: Profile,
        agentName: String,
    ): Pair<String, String>? {
        // Both checks come before the probe, so hosts that are not home PCs, or a disabled
        // setting, never get an exec.
        if (!keepHostAwakeProvider() || !profile.isHomePc) return null
        // A failed exec counts the same as a host with no bus: the agent starts without the lock.
        val probed = runCatching { connection.exec(SleepInhibitor.PROBE) }.getOrNull()
        val busPath = probed?.stdout?.let { SleepInhibitor.busPath(it) }
        if (busPath == null) {
            AppLog.d("agent") { "host cannot inhibit sleep; the agent starts without it" }
            return null
        }
        AppLog.d("agent") { "sleep inhibited through $busPath while \"$agentName\" works" }
        return busPath to sleepInhibitReason(agentName)
    }

    /** Writes the agent settings file on the host; true when it was written. */
    private suspend fun writeSettingsFile(connection: SshConnection, statusLine: Boolean): Boolean {
        // No JSON means no file is written and the agent starts without --settings.
        val json = AgentSettingsFile.json(statusLine, mainScreenTuiProvider()) ?: return false
        val result = runCatching { connection.exec(AgentSettingsFile.writeCommand(json)) }.getOrNull()
        // A thrown exec and a non-zero exit both count as not written.
        val written = result != null && result.exitCode == 0
        if (!written) {
            AppLog.w("agent") { "settings file not written; starting without --settings" }
        }
        return written
    }

    // ------------------------------------------------------------------
    // Usage limits.
    // ------------------------------------------------------------------

    /**
     * Removes the usage data on every usable host. Only when all hosts succeed
     * is the agents' usage reset; false when there was no host or one failed.
     */
    suspend fun clearUsageData(): Boolean {
        val targets = connections.status.value.usableIds.mapNotNull { id ->
            connectionOf(id)?.let { id to it }
        }
        // With no usable connected host, the usage data stays as it is.
        if (targets.isEmpty()) return false
        // all stops at the first host that fails, so later hosts are not tried and no agent's
        // usage is reset.
        val cleared = targets.all { (_, connection) ->
            val result = runCatching { connection.exec(UsageStatusLine.cleanupCommand()) }.getOrNull()
            result != null && result.exitCode == 0
        }
        if (cleared) {
            for (session in sessions.values) {
                session.agent = session.agent.copy(usage = null)
            }
            publishAgents()
        }
        return cleared
    }

    /**
     * Reads the usage snapshots of the non-shell agents (all of them, or only
     * the visible ones), one command per host.
     */
    private suspend fun pollUsage(all: Boolean) {
        val wanted = sessions.values
            .filter { (all || it.visible) && !it.agent.isShell }
            .map { it.agent }
        if (wanted.isEmpty()) return
        var changed = false
        for ((profileId, agents) in wanted.groupBy { it.profileId }) {
            val connection = connectionOf(profileId) ?: continue
            // A null command means this host has nothing to read, so it is skipped.
            val command = UsageStatusLine.readCommand(agents.map { it.id }) ?: continue
            val result = runCatching { connection.exec(command) }.getOrNull()
            // A host whose command throws or exits non-zero is skipped, and its agents keep their
            // previous usage snapshot.
            val stdout = result?.takeIf { it.exitCode == 0 }?.stdout ?: continue
            for ((agentId, snapshot) in UsageStatusLine.parseBatch(stdout)) {
                sessions[agentId]?.let { it.agent = it.agent.copy(usage = snapshot) }
                changed = true
            }
        }
        if (changed) publishAgents()
    }

    private fun ensureUsagePolling() {
        // A second poller is never started while one is still running.
        if (usageJob?.isActive == true) return
        usageJob = scope.launch {
            var cycle = 0
            while (isActive) {
                delay(USAGE_POLL_MS)
                if (usageEnabledProvider()) {
                    // Every sixth poll covers all agents.
                    pollUsage(cycle % USAGE_FULL_CYCLE == 0)
                    // Ticks with usage disabled leave cycle unchanged, so the first enabled poll
                    // (cycle 0) is a full one, then every 60 s while enabled.
                    cycle++
                }
            }
        }
    }

    private fun update(session: AgentSession, transform: (Agent) -> Agent) {
        session.agent = transform(session.agent)
        publishAgents()
    }

    private fun publishAgents() {
        _agents.update {
            // The whole list is rebuilt and re-sorted on every update, so map insertion order
            // never shows.
            sessions.values.map { it.agent }
                .sortedWith(compareBy({ it.status.rank }, { it.name }))
        }
    }

    // ------------------------------------------------------------------
    // Nested types.
    // ------------------------------------------------------------------

    internal inner class AgentSession(
        var agent: Agent,
        val channel: ShellChannel,
        val emulator: TerminalEmulator,
        val detector: ActivityDetector,
    ) {
        val screen = MutableStateFlow(TerminalScreen.empty)
        var readerJob: Job? = null
        var draft = ""
        var visible = false
        /**
         * Starting at 0 lets the first publish always pass the throttle.
         */
        private var lastPublishedAt = 0L

        /** Throttles snapshots: fast while the agent is on screen, slow in the background. */
        fun publish(force: Boolean = false) {
            val now = System.currentTimeMillis()
            // 16 ms gives about 60 snapshots a second while visible; hidden agents refresh at most
            // twice a second.
            val interval = if (visible) VISIBLE_PUBLISH_MS else HIDDEN_PUBLISH_MS
            // A snapshot skipped here is dropped, not deferred, so the screen can lag until the
            // next call; force bypasses the throttle.
            if (!force && now - lastPublishedAt < interval) return
            lastPublishedAt = now
            screen.value = emulator.snapshot(scrollbackLinesProvider())
        }
    }

    sealed interface Signal {
        data class Failed(val agent: Agent, val reason: String) : Signal

        data class Finished(val agent: Agent, val asking: Boolean) : Signal

        data class PermissionRequested(val agent: Agent) : Signal

        data class SessionsLost(val agents: List<Agent>) : Signal

        data class StatusChanged(val agent: Agent) : Signal
    }

    /**
     * Carried by the failed result of [start] when the start is refused.
     * The message is the refusal's toString, so logs show which refusal it was.
     */
    public class StartRefusedException(public val refusal: StartRefusal) : Exception(refusal.toString())

    companion object {
        const val DEFAULT_COLUMNS = 100
        const val DEFAULT_ROWS = 30
        const val MAX_NAME_LENGTH = 40
        private const val HIDDEN_PUBLISH_MS = 500L
        private const val VISIBLE_PUBLISH_MS = 16L
        private const val RECONCILE_DELAY_MS = 1200L
        private const val TAIL_LINES = 12
        private const val FRAME_SETTLE_MS = 50L
        private const val TICK_MS = 1000L
        private const val USAGE_FULL_CYCLE = 6
        private const val USAGE_POLL_MS = 10000L

        private const val TAG = "agent"

        private val EXIT_COMMAND = "/exit".toByteArray(Charsets.US_ASCII)
    }
}

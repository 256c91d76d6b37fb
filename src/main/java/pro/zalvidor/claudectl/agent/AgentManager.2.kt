package pro.zalvidor.claudectl.agent

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.domain.Profile
import pro.zalvidor.claudectl.domain.Workspace
import pro.zalvidor.claudectl.ssh.SshConnection

// Starts Claude Code agents on a profile's host, inside tmux when the host has it.
class AgentManager(
    // Scrollback depth for tmux sessions, read each time a session is started.
    private val scrollbackLinesProvider: () -> Int,
    private val usageEnabledProvider: () -> Boolean,
) {

    /**
     * Held for the whole of start, so two concurrent starts cannot compute the same set of taken
     * names and pick the same ordinal.
     */
    private val mutex = Mutex()
    /**
     * Keeps sessions in insertion order.
     */
    private val sessions = LinkedHashMap<String, AgentSession>()

    /**
     * Workspace id of the last continue request that had no history to continue; null until one
     * happens.
     */
    private val _lastResumeFellBack = MutableStateFlow<String?>(null)

    suspend fun start(
        profile: Profile,
        workspace: Workspace,
        level: AutoApproveLevel,
        allowRules: List<String>,
        initialPrompt: String?,
        resume: String?,
        continueLast: Boolean,
        force: Boolean,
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
            autoApproveLevel = level,
            allowRules = allowRules,
            initialPrompt = initialPrompt,
            continueLast = continueWithHistory,
            resumeSessionId = resume,
            settingsPath = "~/.claude/claudectl/settings.json".takeIf { settingsWritten },
            env = buildMap {
                if (useStatusLine) put("CLAUDECTL_AGENT", newAgentId)
                // The first element of the pair gives the bus address; the second is the inhibit
                // command.
                if (inhibit != null) put(
                    "DBUS_SESSION_BUS_ADDRESS",
                    SleepInhibitor.busAddress(inhibit.first),
                )
            },
            sleepInhibitCommand = inhibit?.second,
        )
        // Session names already taken: ours still listed by tmux on the host, plus those tracked here.
        val taken = buildSet {
            // If listing fails, this falls back to an empty string, and only the names tracked
            // here count.
            addAll(
                TmuxSession.ourSessions(
                    runCatching { connection.exec("tmux ls -F '#{session_name}' 2>/dev/null || true").stdout }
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
                claudeCommand = claudeCommand,
                scrollbackLines = scrollbackLinesProvider(),
            )
        } else {
            claudeCommand
        }
        val agent = Agent(
            id = newAgentId,
            profileId = profile.id,
            workspaceId = workspace.id,
            name = WorkspaceNaming.agentName(workspace.name, ordinal),
            workingDirectory = workspace.path,
            tmuxSession = tmuxSession,
            model = workspace.model,
            autoApproveLevel = level,
            createdAt = System.currentTimeMillis(),
            lastActivityAt = System.currentTimeMillis(),
            status = AgentStatus.STARTING,
            tmuxEnabled = tmuxEnabled,
            sessionId = resume,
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

    // Carried by the failed result of [start] when the start is refused.
    class StartRefusedException(val refusal: StartRefusal) : Exception(refusal.toString())

    companion object
}

private const val TAG = "agent"

package pro.zalvidor.claudectl.agent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.domain.Profile
import java.util.UUID

public class AgentManager(
    /** Live tmux scrollback depth, read on every attach. */
    private val scrollbackLinesProvider: () -> Int,
) {
    private val mutex = Mutex()
    /** Set when a resume fell back; cleared with [clearResumeFellBack]. */
    private val _lastResumeFellBack = MutableStateFlow<String?>(null)
    public val lastResumeFellBack: StateFlow<String?> = _lastResumeFellBack

    public companion object

    /**
     * The message is the refusal's toString, so logs show which refusal it was.
     */
    public class StartRefusedException(public val refusal: StartRefusal) : Exception(refusal.toString())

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
        directory: String = "~",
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
                connection.exec("tmux ls -F '#{session_name}' 2>/dev/null || true").stdout
            }.getOrDefault("")
                .let { TmuxSession.ourSessions(it) }
                .toSet()
            val tracked = agentsOf(profile.id).map { it.tmuxSession }.toSet()
            val sessionName = ShellSession.sessionToOpen(open, tracked)
            val ordinal = ShellSession.ordinalOf(sessionName)
            // Without tmux the terminal only changes into the directory, but the chosen session
            // name is still stored on the agent, and tmuxUsedOnLastStart records which case
            // applied.
            val command = if (tmuxAvailable) {
                TmuxSession.attachOrCreate(
                    sessionName = sessionName,
                    path = directory,
                    claudeCommand = null,
                    scrollbackLines = scrollbackLinesProvider(),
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
                autoApproveLevel = AutoApproveLevel.OFF,
                createdAt = System.currentTimeMillis(),
                lastTouchedAt = System.currentTimeMillis(),
                status = AgentStatus.RUNNING,
                tmuxUsedOnLastStart = tmuxAvailable,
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

}

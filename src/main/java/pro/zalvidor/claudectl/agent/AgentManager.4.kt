package pro.zalvidor.claudectl.agent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.ssh.SshConnection
import pro.zalvidor.claudectl.terminal.TerminalEmulator
import java.util.LinkedHashMap

/**
 * The providers are read on each attach, so changed settings affect only sessions attached
 * afterwards.
 */
public class AgentManager(
    private val scope: CoroutineScope,
    private val idleThresholdMillisProvider: () -> Long,
    private val scrollbackLinesProvider: () -> Int,
) {
    public companion object

    /**
     * Keyed by agent id in insertion order; attaching the same id again replaces the session but
     * keeps its original position.
     */
    private val sessions = LinkedHashMap<String, AgentSession>()

    /** Failure carrying the [StartRefusal] that keeps an agent from starting. */
    public class StartRefusedException(public val refusal: StartRefusal) : Exception(refusal.toString())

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
        val channel = connection.openShell(
            columns = 100,
            rows = 30,
        )
        AppLog.d("agent") { "channel open for \"${agent.name}\" (${connection.channelCount} on this session)" }
        val emulator = TerminalEmulator(columns = 100, rows = 30, scrollbackLines = scrollbackLinesProvider())
        // Replay the stored conversation into the emulator before the live stream starts.
        preloadHistory(connection, agent, emulator)
        val session = AgentSession(
            agent = agent,
            channel = channel,
            emulator = emulator,
            activityDetector = ActivityDetector(idleThresholdMillisProvider()),
        )
        sessions[agent.id] = session
        publishAgents() // publish as soon as the session exists, before any output arrives
        session.readerJob = scope.launch {
            val decoder = Utf8StreamDecoder() // carries partial multi-byte chars across chunks (non-ASCII)
            channel.output.collect { bytes ->
                // Mutate the emulator, then publish a fresh snapshot.
                session.emulator.feed(decoder.decode(bytes))
                // Builds on session.agent rather than the captured agent so later updates to the
                // session are kept.
                session.agent = session.agent.withSnapshot(agent.id, session.emulator)
                publishAgents()
            }
            // Flush any bytes still buffered as a trailing partial multi-byte sequence.
            val tail = decoder.finish()
            if (tail.isNotEmpty()) {
                session.emulator.feed(tail)
                session.agent = session.agent.withSnapshot(agent.id, session.emulator)
                publishAgents()
            }
        }
        // Start the agent by typing the command into the freshly opened shell.
        channel.write(command + "\n")
    }

}

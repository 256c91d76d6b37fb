package pro.zalvidor.claudectl.agent

import kotlinx.coroutines.delay
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.terminal.TerminalKeys

// Graceful shutdown of agent sessions and the sending of exit keystrokes to a session.
// Members used here but declared elsewhere in this class:
//   private val sessions: LinkedHashMap<String, AgentSession>
//   private fun connectionOf(profileId: String): SshConnection?
//   private fun connectionOf(agent: Agent): SshConnection?
//   suspend fun stop(agentId: String)
//   class AgentSession
class AgentManager() {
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
                    existingSessions = bySession.keys.toList(),
                    currentSessions = {
                        runCatching {
                            // A missing tmux server or a failed exec yields an empty set, and "||
                            // true" keeps the command's exit status zero.
                            TmuxSession
                                .parseList(
                                    conn.exec("tmux ls -F '#{session_name}' 2>/dev/null || true").stdout,
                                ).toSet()
                        }.getOrDefault(emptySet())
                    },
                    requestExit = { tag ->
                        bySession[tag]?.let { sendExit(it.id) }
                    },
                    killSession = { tag -> runCatching { conn.exec(TmuxSession.kill(tag)) } },
                    onKilled = { tag ->
                        AppLog.d("agent") { "stop $tag: killed" }
                    },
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
        if (s.agent.isShell()) {
            // A human prompt: clear the typed line, then type the shell's exit.
            s.channel.write(TerminalKeys.CTRL_U)
            delay(40)
            s.channel.write(ShellSession.EXIT_COMMAND)
            delay(40)
            s.channel.write(TerminalKeys.ENTER)
            return
        }
        // Esc closes any overlay the CLI drew (help, settings) and drops back
        // to the input prompt.
        s.channel.write(TerminalKeys.ESCAPE)
        // Each keystroke is written separately, with a 40 ms pause before the next.
        delay(40)
        s.channel.write(TerminalKeys.CTRL_U) // clears the typed line
        delay(40)
        s.channel.write(EXIT_COMMAND)
        delay(40)
        s.channel.write(TerminalKeys.ENTER)
    }

    companion object {
        private val EXIT_COMMAND: ByteArray = "/exit".toByteArray()
    }
}

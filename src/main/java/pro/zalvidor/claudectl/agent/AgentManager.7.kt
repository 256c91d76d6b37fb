package pro.zalvidor.claudectl.agent

import java.util.LinkedHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.terminal.TerminalKeys

class AgentManager {
    private val sessions = LinkedHashMap<String, AgentSession>()
    private val mutex = Mutex()

    suspend fun sendPrompt(agentId: String, text: String) {
        val session = sessions[agentId] ?: return
        // The draft is cleared before sending, even if a write then fails.
        session.draft = ""
        val bracketed = session.emulator.bracketedPaste
        val writes = TerminalKeys.submission(text, bracketed)
        AppLog.d("agent") {
            "prompt to \"${session.agent.name}\": ${text.length} chars, ${writes.sumOf { it.size }} bytes, bracketed=$bracketed"
        }
        for ((index, write) in writes.withIndex()) {
            // Writes after the first are spaced 40 ms apart, so a three-part submission takes at
            // least 80 ms while the first part goes out at once.
            if (index > 0) delay(40L)
            session.channel.write(write)
        }
        // Run detection now instead of waiting for the reader's next redraw.
        handle(session, session.detector.onOutput(""))
        update(session) {
            it.copy(status = AgentStatus.RUNNING, lastActivityAt = System.currentTimeMillis())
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
            if (index > 0) delay(40L)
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
        val writes = OptionListParser.answerKeys(session.emulator.tailText(64), allow)
        for (write in writes) session.channel.write(write)
        update(session) { it.copy(status = AgentStatus.RUNNING, pendingPermission = null) }
        handle(session, session.detector.onUserDecision())
    }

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

    companion object
}

package pro.zalvidor.claudectl.agent

import kotlinx.coroutines.CoroutineScope
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.core.Settings
import pro.zalvidor.claudectl.ssh.SshConnection
import pro.zalvidor.claudectl.terminal.TerminalEmulator
import pro.zalvidor.claudectl.terminal.TerminalHistory

class AgentManager(
    private val agentDao: AgentDao,
    private val hostDao: HostDao,
    private val ssh: SshManager,
    private val scope: CoroutineScope,
    /** Per-terminal limit on buffered message cards, from [pro.zalvidor.claudectl.core.Settings]. */
    private val maxMessagesProvider: () -> Int = { Settings.DEFAULT_MAX_MESSAGES_PER_TAB },
    /**
     * Lines of history fetched into the emulator when a terminal opens, from
     * [pro.zalvidor.claudectl.core.Settings].
     */
    private val scrollbackLinesProvider: () -> Int = { Settings.DEFAULT_SCROLLBACK_LINES },
    /** Builds the localized notice shown when the remote history was longer than the configured limit. */
    private val historyTruncatedNotice: (limit: Int) -> String,
) {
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
        }.getOrNull()?.let(TmuxSession::parsePaneHeight) ?: 30
        // A thrown exec or a nonzero exit status leaves the emulator untouched and reports false.
        val output = runCatching { capture() }.getOrNull()
            ?.takeIf { it.exitCode == 0 }?.stdout ?: return false
        val history = TerminalHistory.beforeScreen(
            output, paneHeight, vtLimit, historyTruncatedNotice(vtLimit),
        )
        // When no history precedes the screen, nothing is written and false is returned.
        if (history.isEmpty()) return false
        emulator.write(history)
        AppLog.d("agent") {
            "preloaded ${history.count { it == '\n' }} history line(s) for \"${agent.name}\""
        }
        return true
    }

    companion object
}

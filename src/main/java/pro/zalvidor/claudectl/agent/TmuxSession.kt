package pro.zalvidor.claudectl.agent

/**
 * Builds the tmux commands the agent runs on the host.
 *
 * Sessions are named by [WorkspaceNaming], so [ourSessions] can tell ours apart from other tmux sessions.
 */
object TmuxSession {

    /**
     * `|| true` makes this succeed with empty output when no tmux server is running. Stderr is
     * discarded, so only session names reach [parseList].
     */
    const val LIST =
        "tmux ls -F '#{session_name}' 2>/dev/null || true"

    /**
     * Always prints exactly yes or no, so [probeSaysAvailable] never has to read an error message.
     */
    const val PROBE =
        "command -v tmux >/dev/null 2>&1 && echo yes || echo no"

    /** Attach to the session if it exists, otherwise create it with [command]. Idempotent. */
    fun attachOrCreate(sessionName: String, workingDirectory: String, command: String?, historyLines: Int? = null): String {
        val name = ShellQuoting.singleQuote(sessionName)
        val dir = ShellQuoting.quotePath(workingDirectory)
        // A null or blank command adds nothing, so tmux starts its default shell.
        val cmd = command?.takeIf { it.isNotBlank() }?.let { " " + ShellQuoting.singleQuote(it) }.orEmpty()

        // Raise the global scrollback cap before the session is created, so the new pane picks it up.
        // No-op when historyLines is null.
        val setHistory = historyLines?.let { "set-option -g history-limit ${it.coerceAtLeast(1)} \\; " }.orEmpty()

        // new-session -A creates it if missing and just attaches if present.
        return "tmux $setHistory" + "new-session -A -s $name -c $dir$cmd"
    }

    /**
     * -d detaches any other client already attached to the session.
     */
    fun attach(sessionName: String): String =
        "tmux attach-session -d -t ${ShellQuoting.singleQuote(sessionName)}"

    fun kill(sessionName: String): String =
        "tmux kill-session -t ${ShellQuoting.singleQuote(sessionName)}"

    /** `-e` keeps SGR colour escapes in the captured output. */
    fun capturePane(sessionName: String, lines: Int): String =
        "tmux capture-pane -p -e -J -t ${ShellQuoting.singleQuote(sessionName)} -S -${lines.coerceAtLeast(1)}"

    /** Live visible-pane height in rows. Empty/garbage on a missing session. */
    fun paneHeight(sessionName: String): String =
        "tmux display-message -p -t ${ShellQuoting.singleQuote(sessionName)} '#{pane_height}'"

    /** Parses [paneHeight] output into a positive row count, or null for anything else. */
    fun parsePaneHeight(output: String): Int? =
        output.trim().toIntOrNull()?.takeIf { it > 0 }

    /**
     * Blank lines and surrounding whitespace are dropped, so empty output gives an empty list.
     */
    fun parseList(output: String): List<String> =
        output.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()

    /** The subset of [parseList] that [WorkspaceNaming] recognises as our sessions. */
    fun ourSessions(output: String): List<String> =
        parseList(output).filter { WorkspaceNaming.isOurSession(it) }

    fun probeSaysAvailable(output: String): Boolean = output.trim().equals("yes", ignoreCase = true)
}

package pro.zalvidor.claudectl.agent

/**
 * Renders the settings file claudectl manages at [PATH].
 */
object AgentSettingsFile {
    const val PATH = "~/.claude/claudectl/settings.json"

    /**
     * Double-quoted $HOME expands in the shell even when the home path has spaces.
     */
    private const val DIR = "\"\$HOME\"/.claude/claudectl"

    /**
     * @return the JSON for the toggled-on parts, or null when nothing is toggled (no file to write)
     */
    fun json(
        statusLine: Boolean,
        mainScreenTui: Boolean,
        hooks: PermissionHook.Interpreter? = null,
    ): String? {
        val parts = mutableListOf<String>()
        // ${'$'} keeps a literal $HOME in the JSON text.
        if (statusLine) parts.add(""""statusLine":{"type":"command","command":"${'$'}HOME/.claude/claudectl/statusline.sh"}""")
        if (mainScreenTui) parts.add(""""tui":"$MAIN_SCREEN_TUI"""")
        if (hooks != null) parts.add(PermissionHook.settingsSection(hooks))
        // Only statusLine set gives {"statusLine":{...}}; everything off and no hooks gives null.
        return if (parts.isEmpty()) null else parts.joinToString(",", "{", "}")
    }

    private const val MAIN_SCREEN_TUI = "default"

    /** A shell command that writes [json] to [PATH]. */
    fun writeCommand(json: String): String =
        buildString {
            append("mkdir -p ").append(DIR).append(" && ")
            // The delimiter is unquoted, so the shell expands $ and backticks in json as it writes
            // the file.
            append("cat > ").append(DIR).append("/settings.json <<CLAUDECTL_JSON\n")
            append(json).append('\n')
            append("CLAUDECTL_JSON")
        }
}

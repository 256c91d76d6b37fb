package pro.zalvidor.claudectl.agent

import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel

/**
 * Command builder for the `claude` binary. It only assembles a command; running
 * it is the caller's concern.
 */
object ClaudeCommandBuilder {
    const val BINARY = "claude"

    /** Accepted `claude --permission-mode` values. */
    val PERMISSION_MODES = listOf("default", "acceptEdits", "plan", "auto", "dontAsk", "bypassPermissions")

    /** Claude Code's settings flag. */
    const val SETTINGS_FLAG = "--settings"

    /** Marker printed after the command when it exited with failure and we keep the window open. */
    const val FAILURE_MARKER = "claudectl: exited with status"
    const val FAILURE_LINGER_SECONDS = 10

    /** Full claude argument list for [launch]. Prompt first, then flags. */
    fun arguments(launch: ClaudeLaunch): List<String> {
        val args = mutableListOf(BINARY)

        // The prompt goes directly after the binary, ahead of every flag; null or blank adds
        // nothing.
        launch.initialPrompt?.takeIf { it.isNotBlank() }?.let { args += it }

        launch.model?.takeIf { it.isNotBlank() }?.let { args += listOf("--model", it) }

        val override = launch.permissionModeOverride
        val brief = launch.briefMode
        // Precedence is briefMode, then permissionModeOverride, then level. Only the override is
        // checked against PERMISSION_MODES, and a failed check throws IllegalArgumentException
        // before anything is returned.
        when {
            brief != null -> args += listOf("--permission-mode", brief.permissionMode)
            override != null -> {
                require(override in PERMISSION_MODES) { "unknown permission mode: $override" }
                args += listOf("--permission-mode", override)
                if (launch.level == AutoApproveLevel.ALLOWLIST && launch.allowRules.isNotEmpty()) {
                    // All rules become a single argument: Bash(ls) and Read give "Bash(ls) Read".
                    // Nothing is added for a level other than ALLOWLIST or for an empty list.
                    args += listOf("--allowedTools", launch.allowRules.joinToString(" "))
                }
            }
            else -> args += launch.level.flags(launch.allowRules)
        }

        launch.settingsFile?.takeIf { it.isNotBlank() }?.let { args += listOf(SETTINGS_FLAG, it) }

        launch.sessionName?.takeIf { it.isNotBlank() }?.let { args += listOf("--name", it) }

        when {
            // ClaudeLaunch rejects continueLast together with resume, so at most one of these
            // flags is emitted.
            launch.continueLast -> args += "--continue"
            launch.resume != null -> args += listOf("--resume", launch.resume)
        }

        return args
    }

    /**
     * The shell command line for [launch], with arguments quoted where required.
     * The value after [SETTINGS_FLAG] is always quoted as a path.
     *
     * Any [ClaudeLaunch.environment] is emitted first as `VAR=value` prefix
     * assignments (not `export`), so it applies only to this command line. A
     * non-blank [ClaudeLaunch.sleepInhibitReason] prefixes the command with the
     * sleep inhibitor's arguments.
     */
    fun commandLine(launch: ClaudeLaunch): String {
        val args = arguments(launch)
        val rendered = args.mapIndexed { index, arg ->
            val afterSettings = index > 0 && args[index - 1] == SETTINGS_FLAG
            if (afterSettings) ShellQuoting.quotePath(arg) else ShellQuoting.quoteIfNeeded(arg)
        }
        // The shell honours assignments only before the first word, so the environment comes ahead
        // of the inhibitor's arguments too.
        return (environmentPrefix(launch) + inhibitorPrefix(launch) + rendered).joinToString(" ")
    }

    /**
     * Quoted argv prefix from [SleepInhibitor.arguments], or empty when no
     * non-blank [ClaudeLaunch.sleepInhibitReason] is set.
     */
    private fun inhibitorPrefix(launch: ClaudeLaunch): List<String> =
        launch.sleepInhibitReason?.takeIf { it.isNotBlank() }
            ?.let { SleepInhibitor.arguments(it) }
            ?.map { ShellQuoting.quoteIfNeeded(it) }
            .orEmpty()

    /**
     * `VAR=value` shell-assignment prefixes for [launch]'s [ClaudeLaunch.environment],
     * sorted by name so the emitted line is deterministic regardless of map order.
     * Values are quoted with [ShellQuoting.quoteIfNeeded].
     */
    private fun environmentPrefix(launch: ClaudeLaunch): List<String> =
        launch.environment.entries
            .sortedBy { it.key }
            .map { (name, value) -> "$name=${ShellQuoting.quoteIfNeeded(value)}" }

    /**
     * The command wrapped so it starts in [ClaudeLaunch.workingDirectory] and, when it
     * exits with failure, prints the exit status and keeps the window open for a
     * few seconds so the reason is readable.
     */
    fun shellCommand(launch: ClaudeLaunch): String = buildString {
        append("cd ")
        append(ShellQuoting.quotePath(launch.workingDirectory))
        append(" && ")
        append(commandLine(launch))
        // $? is saved at once because the following test overwrites it. After the semicolon a
        // failed cd also reaches the check and prints its status.
        append("; status=\$?; ")
        append("if [ \$status -ne 0 ]; then ")
        append("echo; echo \"$FAILURE_MARKER \$status\"; sleep $FAILURE_LINGER_SECONDS; ")
        append("fi")
    }
}

package pro.zalvidor.claudectl.agent

import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel

/**
 * Holds everything ClaudeCommandBuilder needs for one launch. The builder treats blank model,
 * prompt, session name and settings file like null. Resume is emitted whenever it is non-null.
 */
data class ClaudeLaunch(
    val workingDirectory: String,
    /**
     * Model alias (`opus`, `sonnet`, `haiku`) or a full model name. Null or blank
     * passes no `--model`.
     */
    val model: String? = null,
    val level: AutoApproveLevel = AutoApproveLevel.OFF,
    /** Tool patterns for [AutoApproveLevel.ALLOWLIST]. */
    val allowRules: List<String> = emptyList(),
    /** First prompt to send in the interactive session, or null to start empty. */
    val initialPrompt: String? = null,
    /** Session name (`--name`), or null. */
    val sessionName: String? = null,
    /** Continue the most recent session in [workingDirectory]. */
    val continueLast: Boolean = false,
    /** Resume a specific session by id. Mutually exclusive with [continueLast]. */
    val resume: String? = null,
    /** Explicit `--permission-mode` override, or null to derive the mode from [level]. */
    val permissionModeOverride: String? = null,
    /**
     * Claude Code `--settings` file path, or null for none. The path is emitted
     * quoted as a path.
     */
    val settingsFile: String? = null,
    /**
     * Environment variables emitted as bare `VAR=value` shell-assignment prefixes
     * (sorted by name, values quoted via [ShellQuoting.quoteIfNeeded]) when the command
     * is assembled by [ClaudeCommandBuilder.commandLine]. Bare prefixes (not `export`)
     * scope the values to that one command line. Empty (the default) emits nothing.
     */
    val environment: Map<String, String> = emptyMap(),
    /**
     * Reason string passed to [SleepInhibitor] to keep the machine awake for the
     * life of this Claude session. Null or blank leaves the session bare.
     */
    val sleepInhibitReason: String? = null,
    /**
     * When set, the launch starts in exactly that mode's `--permission-mode`,
     * taking precedence over [permissionModeOverride]/[level]. Null (the default)
     * leaves the derivation chain untouched.
     */
    val briefMode: BriefMode? = null,
) {
    init {
        // This is checked at construction, so a contradictory launch throws
        // IllegalArgumentException before it reaches the builder. There, continueLast would
        // otherwise win. An empty resume string still counts as set.
        require(!(continueLast && resume != null)) { "--continue and --resume are mutually exclusive" }
    }
}

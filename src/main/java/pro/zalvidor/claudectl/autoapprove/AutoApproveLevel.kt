package pro.zalvidor.claudectl.autoapprove

/**
 * fromOrdinal maps stored ordinals back, so reordering these entries changes what stored values
 * mean.
 */
enum class AutoApproveLevel {
    /** Never auto-approve. */
    OFF,

    /** `--permission-mode acceptEdits`: file edits auto-run; everything else prompts. */
    EDITS,

    /** `acceptEdits` + an explicit allowlist of tool patterns. */
    ALLOWLIST,

    /** `--permission-mode bypassPermissions`: all tool calls auto-approved. */
    ALL,
    ;

    /** Command-line flags that launch Claude Code at this level. */
    fun flags(allowRules: List<String> = emptyList()): List<String> = when (this) {
        OFF -> emptyList()
        EDITS -> listOf("--permission-mode", "acceptEdits")
        // With no rules, fall back to plain acceptEdits instead of an empty --allowedTools.
        ALLOWLIST -> if (allowRules.isEmpty()) {
            listOf("--permission-mode", "acceptEdits")
        } else {
            // All rules go into one space-joined argument, e.g. ["Bash(git:*)", "Read"] becomes
            // "Bash(git:*) Read".
            listOf("--permission-mode", "acceptEdits", "--allowedTools", allowRules.joinToString(" "))
        }
        ALL -> listOf("--permission-mode", "bypassPermissions")
    }

    val needsExplicitConsent: Boolean get() = this == ALL

    /** True when switching from [previous] changes the launch flags. */
    fun differsAtLaunchFrom(previous: AutoApproveLevel, allowRules: List<String> = emptyList()): Boolean =
        flags(allowRules) != previous.flags(allowRules)

    /** The stop-list hard-blocks at every level except [ALL]. */
    val stopListApplies: Boolean get() = this != ALL

    companion object {
        /** Out-of-range ordinals fall back to [OFF] instead of crashing. */
        fun fromOrdinal(value: Int): AutoApproveLevel = entries.getOrElse(value) { OFF }
    }
}

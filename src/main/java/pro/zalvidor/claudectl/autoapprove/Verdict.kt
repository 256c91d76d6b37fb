package pro.zalvidor.claudectl.autoapprove

/**
 * The frontier's answer for one rule string. [raw] is the rule as it appears on disk. A [Granted] rule is a runnable grant,
 * while a [Wide] one is recognizable and real but too much authority to run silently, so the report names it.
 * A [Rejected] verdict carries no rule: it came out in a form we will not run.
 */
sealed interface Verdict {
    /**
     * For Granted and Wide this is read through the rule, so it is the trimmed entry text the
     * parser kept, not a separately stored value.
     */
    val raw: String

    /** Represented and within the ceiling: the rule we run. */
    data class Granted(val rule: ToolRule) : Verdict {
        override val raw: String get() = rule.raw
    }

    /** Recognizable and real, but over the frontier. Not run; named, with the arm that would fit if any does. */
    data class Wide(val rule: ToolRule, val suggestion: ToolRule? = null, val reason: Why) : Verdict {
        /**
         * This reports the offending rule's text, never the suggestion's.
         */
        override val raw: String get() = rule.raw
    }

    /** Dropped before it could be run. [why] says which gate caught it. */
    data class Rejected(override val raw: String, val why: Why, val pattern: String? = null) : Verdict

    /** Why a rule was not granted. */
    enum class Why { UNPARSABLE, STOP_LIST, NOT_REPRESENTABLE, ANY_COMMAND, WRAPPER, ANY_FILE, OUTSIDE_WORKSPACE, BOUNDARY }
}

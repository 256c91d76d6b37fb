package pro.zalvidor.claudectl.autoapprove

/**
 * Matches a tool rule against a tool call.
 */
object RuleMatcher {

    /**
     * Whether [rule] covers [invocation].
     */
    fun matches(rule: ToolRule, invocation: ToolInvocation): Boolean {
        if (!rule.tool.equals(invocation.tool)) return false

        val argument = ToolRule.normalise(invocation.argument)

        return when {
            rule.prefix == null && rule.exact == null -> true
            rule.exact != null -> argument == rule.exact
            rule.prefix != null ->
                when {
                    argument == rule.prefix -> true
                    argument.startsWith(rule.prefix + " ") -> true
                    rule.prefix.isEmpty() -> true
                    else -> false
                }

            else -> false
        }
    }

    /** The first rule in [rules] that covers [invocation]. */
    fun firstMatch(rules: List<ToolRule>, invocation: ToolInvocation): ToolRule? =
        rules.firstOrNull { matches(it, invocation) }
}

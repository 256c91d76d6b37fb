package pro.zalvidor.claudectl.autoapprove

/**
 * Decides what to do with a proposed tool call. Mirrors only decisions the gate is certain of:
 * anything indeterminate returns NONE.
 */
object GateMirror {

    /**
     * rule is set only on ALLOW, pattern only on DENY, and both stay null on NONE.
     */
    data class Decision(val kind: Kind, val rule: String? = null, val pattern: String? = null) {
        enum class Kind { ALLOW, DENY, NONE }
    }

    fun decide(
        invocation: ToolInvocation,
        permissionMode: String,
        set: GrantedSet,
        stopList: StopList,
        cwd: String,
        home: String,
    ): Decision {
        // Stop-list precedes any mode logic.
        stopList.match(invocation)?.let {
            return Decision(Decision.Kind.DENY, pattern = it)
        }

        // Only default mode is mirrored; nothing else is certain.
        if (permissionMode != "default") return Decision(Decision.Kind.NONE)

        // Implicit rules come after the granted ones, so a granted rule is reported when both
        // match.
        val rules = set.rules + GrantedSet.IMPLICIT
        val hit = rules.firstOrNull { matches(it, invocation, cwd, home) }
        return if (hit != null) Decision(Decision.Kind.ALLOW, rule = hit.raw)
        else Decision(Decision.Kind.NONE)
    }

    fun matches(rule: ToolRule, invocation: ToolInvocation, cwd: String, home: String): Boolean {
        if (rule.tool != invocation.tool) return false
        // A bare tool name grants every call of that tool.
        if (rule.prefix == null && rule.exact == null) return true

        // An empty prefix grants all arguments of the tool, including a call with no argument.
        if (rule.prefix == "") return true

        // Path tools match by glob, resolved against cwd and home; other tools go to RuleMatcher.
        val pathTool = invocation.tool in PathGlob.PATH_TOOLS
        if (pathTool) {
            // A path-tool call whose path could not be derived cannot match any path rule,
            // prefix rules included.
            if (invocation.argument.isBlank()) return false
            // The exact pattern takes precedence over the prefix.
            val pattern = rule.exact ?: rule.prefix!!
            return PathGlob.matches(pattern, invocation.argument, cwd, home)
        }
        return RuleMatcher.matches(rule, invocation)
    }
}

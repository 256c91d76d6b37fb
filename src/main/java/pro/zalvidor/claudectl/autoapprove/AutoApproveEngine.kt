/*
 * Decides whether a tool invocation is blocked, auto-approved or left to the user. The stop list
 * is checked first, then the chosen level. `of` builds the engine from raw stop and allow pattern
 * strings.
 */
package pro.zalvidor.claudectl.autoapprove

class AutoApproveEngine(
    private val stopList: StopList,
    private val allowRules: List<ToolRule>,
) {
    fun decide(level: AutoApproveLevel, invocation: ToolInvocation): ApprovalDecision {
        // The stop list is consulted before the level, so a match yields Blocked whatever level is
        // passed, ALL included.
        stopList.match(invocation)?.let { return ApprovalDecision.Blocked(it) }

        return when (level) {
            AutoApproveLevel.OFF -> ApprovalDecision.AskUser
            // At ALL this engine reaches no verdict of its own and reports NotApplicable.
            AutoApproveLevel.ALL -> ApprovalDecision.NotApplicable
            AutoApproveLevel.EDITS ->
                if (invocation.isFileEdit) ApprovalDecision.AutoApproved(level, null)
                else ApprovalDecision.AskUser
            AutoApproveLevel.ALLOWLIST -> {
                val rule = RuleMatcher.firstMatch(allowRules, invocation)
                when {
                    rule != null -> ApprovalDecision.AutoApproved(level, rule.raw)
                    // When no allow rule matches, file edits are still approved at ALLOWLIST,
                    // reported under the rule name acceptEdits.
                    invocation.isFileEdit -> ApprovalDecision.AutoApproved(level, "acceptEdits")
                    else -> ApprovalDecision.AskUser
                }
            }
        }
    }

    companion object {
        /**
         * Allow patterns for which ToolRule.parse returns null are dropped by mapNotNull rather
         * than failing construction.
         */
        fun of(stopPatterns: List<String>, allowPatterns: List<String>) =
            AutoApproveEngine(
                StopList(stopPatterns),
                allowPatterns.mapNotNull { ToolRule.parse(it) },
            )
    }
}

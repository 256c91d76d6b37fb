/*
 * Four possible outcomes of an approval check; AutoApproved records the level and the matched
 * rule, or null when none.
 */
package pro.zalvidor.claudectl.autoapprove

sealed interface ApprovalDecision {
    data class AutoApproved(val level: AutoApproveLevel, val rule: String?) : ApprovalDecision
    data class Blocked(val pattern: String) : ApprovalDecision
    data object AskUser : ApprovalDecision
    data object NotApplicable : ApprovalDecision
}

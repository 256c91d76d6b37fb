/*
 * Lists ten event kinds: approvals, stoplist blocks, user prompts, level/brief/plan changes, rule
 * grants/revocations, hook outcomes.
 */
package pro.zalvidor.claudectl.autoapprove

enum class JournalKind {
    AUTO_APPROVED,
    BLOCKED_BY_STOPLIST,
    ASKED_USER,
    LEVEL_CHANGED,
    BRIEF_ENABLED,
    PLAN_APPROVED,
    RULE_GRANTED,
    RULE_REVOKED,
    HOOK_ALLOWED,
    HOOK_DENIED,
}

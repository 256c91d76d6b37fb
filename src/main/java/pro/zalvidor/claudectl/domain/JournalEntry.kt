package pro.zalvidor.claudectl.domain

import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.autoapprove.JournalKind

/**
 * One recorded auto-approve decision, with the [command] it was made for.
 */
data class JournalEntry(
    val id: Long,
    val at: Long,
    val profileId: String,
    val agentId: String?,
    val workspaceName: String?,
    val kind: JournalKind,
    val tool: String?,
    val command: String,
    val level: AutoApproveLevel,
    val ruleText: String?,
)

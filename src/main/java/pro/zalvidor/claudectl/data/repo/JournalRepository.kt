package pro.zalvidor.claudectl.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import pro.zalvidor.claudectl.autoapprove.ApprovalDecision
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.autoapprove.JournalKind
import pro.zalvidor.claudectl.autoapprove.ToolInvocation
import pro.zalvidor.claudectl.data.db.ApprovalLogDao
import pro.zalvidor.claudectl.data.db.ApprovalLogEntity
import pro.zalvidor.claudectl.domain.JournalEntry

class JournalRepository(private val dao: ApprovalLogDao) {

    /**
     * Each emission from the DAO is converted as a whole list, so collectors receive a fresh list
     * per database change.
     */
    fun observeRecent(): Flow<List<JournalEntry>> =
        dao.observeRecent().map { rows -> rows.map { it.toDomain() } }

    fun observeFor(profileId: String): Flow<List<JournalEntry>> =
        dao.observeFor(profileId).map { rows -> rows.map { it.toDomain() } }

    suspend fun recordDecision(
        profileId: String,
        agentId: String,
        workspaceName: String,
        level: AutoApproveLevel,
        invocation: ToolInvocation,
        decision: ApprovalDecision,
    ) {
        // The pair is destructured into kind and rule text. A Blocked decision stores its matched
        // pattern in the rule column.
        val (kind, rule) = when (decision) {
            is ApprovalDecision.AutoApproved -> JournalKind.AUTO_APPROVED to decision.rule
            is ApprovalDecision.Blocked -> JournalKind.BLOCKED_BY_STOPLIST to decision.pattern
            ApprovalDecision.AskUser -> JournalKind.ASKED_USER to null
            // Returning here skips the insert entirely, so NotApplicable decisions leave no trace
            // in the log.
            ApprovalDecision.NotApplicable -> return // nothing to record
        }
        dao.insert(
            ApprovalLogEntity(
                at = System.currentTimeMillis(),
                profileId = profileId,
                agentId = agentId,
                workspaceName = workspaceName,
                kind = kind.name,
                tool = invocation.tool,
                command = invocation.matchText,
                level = level.ordinal,
                ruleText = rule,
            )
        )
    }

    suspend fun recordLevelChange(
        profileId: String,
        agentId: String,
        workspaceName: String,
        from: AutoApproveLevel,
        to: AutoApproveLevel,
        biometricConfirmed: Boolean,
    ) {
        dao.insert(
            ApprovalLogEntity(
                at = System.currentTimeMillis(),
                profileId = profileId,
                agentId = agentId,
                workspaceName = workspaceName,
                kind = "LEVEL_CHANGED",
                tool = null,
                command = "${from.name} → ${to.name}",
                level = to.ordinal,
                ruleText = if (biometricConfirmed) "biometric" else null,
            )
        )
    }

    suspend fun recordBrief(
        profileId: String,
        agentId: String,
        workspaceName: String,
        kind: JournalKind,
        command: String,
        ruleText: String? = null,
        tool: String? = null,
    ) {
        // The level column is always set to OFF's ordinal, whatever level is actually active.
        dao.insert(
            ApprovalLogEntity(
                at = System.currentTimeMillis(),
                profileId = profileId,
                agentId = agentId,
                workspaceName = workspaceName,
                kind = kind.name,
                tool = tool,
                command = command,
                level = AutoApproveLevel.OFF.ordinal,
                ruleText = ruleText,
            )
        )
    }

    suspend fun clear() {
        dao.clear()
    }
}

/**
 * An unrecognised kind name makes valueOf throw. runCatching turns that into ASKED_USER, so one
 * unknown row does not break the whole flow.
 */
private fun ApprovalLogEntity.toDomain(): JournalEntry = JournalEntry(
    id = id,
    at = at,
    profileId = profileId,
    agentId = agentId,
    workspaceName = workspaceName,
    kind = runCatching { JournalKind.valueOf(kind) }.getOrDefault(JournalKind.ASKED_USER),
    tool = tool,
    command = command,
    level = AutoApproveLevel.fromOrdinal(level),
    ruleText = ruleText,
)

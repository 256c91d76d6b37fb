/*
 * Converts agent brief state and per-workspace draft briefs between domain objects and database
 * rows, and leaves storage to the DAO. Reads map each row through toState or toBrief, and writes
 * map through toEntity or toDraft. List fields are stored as newline-joined text, enums by their
 * names, and the plan as a JSON string that BriefPlan.parse reads back. On read, an unknown enum
 * name falls back to a default or to null instead of failing.
 */
package pro.zalvidor.claudectl.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import pro.zalvidor.claudectl.agent.BriefBudget
import pro.zalvidor.claudectl.agent.BriefPhase
import pro.zalvidor.claudectl.agent.BriefPlan
import pro.zalvidor.claudectl.agent.BriefState
import pro.zalvidor.claudectl.agent.FinalAction
import pro.zalvidor.claudectl.agent.HookEvent
import pro.zalvidor.claudectl.agent.PermissionHook
import pro.zalvidor.claudectl.agent.SessionBrief
import pro.zalvidor.claudectl.autoapprove.GrantedSet
import pro.zalvidor.claudectl.data.db.BriefDao
import pro.zalvidor.claudectl.data.db.BriefDraftEntity
import pro.zalvidor.claudectl.data.db.BriefEntity

/** Stores agent briefs and per-workspace brief drafts. */
class BriefRepository(private val dao: BriefDao) {

    /**
     * Each list the DAO emits is mapped again, so every change in the stored rows gives a new list
     * of BriefState.
     */
    fun observeAll(): Flow<List<BriefState>> = dao.observeAll().map { rows -> rows.map { it.toState() } }

    suspend fun all(): List<BriefState> = dao.all().map { it.toState() }

    suspend fun byAgent(agentId: String): BriefState? = dao.byAgent(agentId)?.toState()

    suspend fun save(state: BriefState) {
        dao.upsert(state.toEntity())
    }

    suspend fun delete(agentId: String) {
        dao.delete(agentId)
    }

    suspend fun draft(workspaceId: String): SessionBrief? = dao.draft(workspaceId)?.toBrief()

    suspend fun saveDraft(workspaceId: String, brief: SessionBrief) {
        // The draft's updatedAt is the time of this call, not a value carried by the brief.
        dao.saveDraft(brief.toDraft(workspaceId, System.currentTimeMillis()))
    }

    suspend fun deleteDraft(workspaceId: String) {
        dao.deleteDraft(workspaceId)
    }

    companion object {

        /**
         * Boundaries are joined with newlines, so a boundary that itself contains a newline comes
         * back as several, and blank ones are dropped on read. Granted rules are stored by their
         * raw text and rebuilt with GrantedSet.parse.
         */
        fun BriefState.toEntity() = BriefEntity(
            agentId = agentId,
            profileId = profileId,
            workspaceId = workspaceId,
            workspaceName = workspaceName,
            goal = brief.goal,
            boundaries = brief.boundaries.joinToString("\n"),
            doneCriteria = brief.doneCriteria,
            finalAction = brief.finalAction.name,
            budgetMinutes = brief.budget.maxMinutes,
            budgetContextPercent = brief.budget.minContextRemainingPercent,
            budgetLimitPercent = brief.budget.maxLimitUsedPercent,
            skipPlan = brief.skipPlan,
            phase = phase.name,
            grantedRules = granted.rules.joinToString("\n") { it.raw },
            planJson = plan?.let { planToJson(it) },
            interpreter = interpreter?.name,
            startedAt = startedAt,
            executionStartedAt = executionStartedAt,
            eventsSeen = eventsSeen,
            allowed = allowed,
            denied = denied,
            asked = asked,
            lastTool = lastTool?.tool,
            lastArgument = lastTool?.argument,
            stopMessage = stopMessage,
            lastStopAt = lastStopAt,
            exhaustion = exhaustion?.name,
            updatedAt = updatedAt,
        )

        /**
         * An unknown finalAction becomes REPORT and an unknown phase becomes STOPPED, while an
         * unknown interpreter or exhaustion name becomes null. lastTool is rebuilt as a PRE
         * HookEvent with an empty first field, so only the tool and its argument survive a save; a
         * null lastArgument becomes an empty string.
         */
        fun BriefEntity.toState() = BriefState(
            agentId = agentId,
            profileId = profileId,
            workspaceId = workspaceId,
            workspaceName = workspaceName,
            brief = SessionBrief(
                goal = goal,
                boundaries = boundaries.lines().filter { it.isNotBlank() },
                doneCriteria = doneCriteria,
                finalAction = runCatching { FinalAction.valueOf(finalAction) }.getOrDefault(FinalAction.REPORT),
                budget = BriefBudget(budgetMinutes, budgetContextPercent, budgetLimitPercent),
                skipPlan = skipPlan,
            ),
            phase = runCatching { BriefPhase.valueOf(phase) }.getOrDefault(BriefPhase.STOPPED),
            granted = GrantedSet.parse(grantedRules),
            plan = planJson?.let { BriefPlan.parse(it) },
            interpreter = interpreter?.let { name ->
                PermissionHook.Interpreter.entries.firstOrNull { it.name == name }
            },
            startedAt = startedAt,
            executionStartedAt = executionStartedAt,
            eventsSeen = eventsSeen,
            allowed = allowed,
            denied = denied,
            asked = asked,
            lastTool = lastTool?.let { HookEvent("", HookEvent.Kind.PRE, it, lastArgument.orEmpty()) },
            stopMessage = stopMessage,
            lastStopAt = lastStopAt,
            exhaustion = exhaustion?.let { name -> BriefBudget.Exhaustion.entries.firstOrNull { it.name == name } },
            updatedAt = updatedAt,
        )

        /** Serializes a [BriefPlan] as an ExitPlanMode hook event JSON, the form [BriefPlan.parse] reads. */
        private fun planToJson(plan: BriefPlan): String {
            // The inner tool_input object holds the escaped plan text and, only when present,
            // planFilePath.
            val input = buildString {
                append("{\"plan\":\"").append(plan.text.escapeJson()).append('"')
                plan.planFilePath?.let { append(",\"planFilePath\":\"").append(it.escapeJson()).append('"') }
                append('}')
            }
            // For example, writtenAt "t", sessionId "s" and text "a" give
            // {"at":"t","event":{"tool_name":"ExitPlanMode","session_id":"s","tool_input":{"plan":"a"}}}.
            // The "at" entry ends in a comma because "event" always follows it.
            return buildString {
                append('{')
                plan.writtenAt?.let { append("\"at\":\"").append(it.escapeJson()).append("\",") }
                append("\"event\":{\"tool_name\":\"ExitPlanMode\"")
                plan.sessionId?.let { append(",\"session_id\":\"").append(it.escapeJson()).append('"') }
                append(",\"tool_input\":").append(input)
                append("}}")
            }
        }

        /**
         * Backslashes are doubled first so that the backslashes added by the later replacements
         * are not doubled again. Only backslash, quote, newline, carriage return and tab are
         * escaped.
         */
        private fun String.escapeJson(): String =
            replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")

        /**
         * A draft keeps only the brief's own fields plus a timestamp, with no phase, counters or
         * plan, so toBrief can rebuild a SessionBrief but not a BriefState.
         */
        fun SessionBrief.toDraft(workspaceId: String, now: Long) = BriefDraftEntity(
            workspaceId = workspaceId, goal = goal, boundaries = boundaries.joinToString("\n"),
            doneCriteria = doneCriteria, finalAction = finalAction.name,
            budgetMinutes = budget.maxMinutes, budgetContextPercent = budget.minContextRemainingPercent,
            budgetLimitPercent = budget.maxLimitUsedPercent, skipPlan = skipPlan, updatedAt = now,
        )

        /**
         * Uses the same newline splitting and REPORT fallback as toState, so a draft and a saved
         * brief read back the same way.
         */
        fun BriefDraftEntity.toBrief() = SessionBrief(
            goal = goal,
            boundaries = boundaries.lines().filter { it.isNotBlank() },
            doneCriteria = doneCriteria,
            finalAction = runCatching { FinalAction.valueOf(finalAction) }.getOrDefault(FinalAction.REPORT),
            budget = BriefBudget(budgetMinutes, budgetContextPercent, budgetLimitPercent),
            skipPlan = skipPlan,
        )
    }

}

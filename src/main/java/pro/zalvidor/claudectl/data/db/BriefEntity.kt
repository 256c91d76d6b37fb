/*
 * Room row shape for the briefs table, one row per agentId, holding a brief's goal, limits, phase,
 * tool-decision counters and last-stop details; the workspaceId index supports lookups by
 * workspace.
 */
package pro.zalvidor.claudectl.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "briefs",
    indices = [Index("workspaceId")],
)
/**
 * Adding, renaming or retyping a property changes the schema Room expects, so it needs a version
 * bump and a matching migration in ClaudeCtlDatabase.
 */
data class BriefEntity(
    @PrimaryKey val agentId: String,
    val profileId: String,
    val workspaceId: String,
    val workspaceName: String,
    val goal: String,
    val boundaries: String,
    val doneCriteria: String,
    val finalAction: String,
    val budgetMinutes: Int?,
    val budgetContextPercent: Int?,
    val budgetLimitPercent: Int?,
    val skipPlan: Boolean,
    val phase: String,
    val grantedRules: String,
    val planJson: String?,
    val interpreter: String?,
    val startedAt: Long,
    val executionStartedAt: Long?,
    val eventsSeen: Int,
    val allowed: Int,
    val denied: Int,
    val asked: Int,
    val lastTool: String?,
    val lastArgument: String?,
    val stopMessage: String?,
    val lastStopAt: String?,
    val exhaustion: String?,
    val updatedAt: Long,
)

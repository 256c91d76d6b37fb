package pro.zalvidor.claudectl.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** In-progress brief draft, persisted per workspace. */
@Entity(tableName = "brief_drafts")
data class BriefDraftEntity(
    @PrimaryKey val workspaceId: String,
    val goal: String,
    val boundaries: String,
    val doneCriteria: String,
    val finalAction: String,
    val budgetMinutes: Int?,
    val budgetContextPercent: Int?,
    val budgetLimitPercent: Int?,
    val skipPlan: Boolean,
    val updatedAt: Long,
)

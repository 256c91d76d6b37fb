package pro.zalvidor.claudectl.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One recorded approval decision (audit trail). */
@Entity(tableName = "approval_log")
data class ApprovalLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val at: Long,
    val profileId: String,
    val agentId: String?,
    val workspaceName: String?,
    val kind: String,
    val tool: String?,
    val command: String,
    val level: Int,
    val ruleText: String?,
)

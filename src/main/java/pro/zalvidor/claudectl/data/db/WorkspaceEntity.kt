/*
 * Defines the Room table row for a workspace that belongs to one profile, so each row's profileId
 * must match an existing profile id.
 */
package pro.zalvidor.claudectl.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a profile also deletes its workspaces, and the profileId index lets that cascade and
 * per-profile queries avoid scanning the whole table.
 */
@Entity(
    tableName = "workspaces",
    foreignKeys = [
        ForeignKey(
            entity = ProfileEntity::class,
            parentColumns = ["id"],
            childColumns = ["profileId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("profileId")],
)
data class WorkspaceEntity(
    @PrimaryKey val id: String,
    val profileId: String,
    val name: String,
    val path: String,
    val autoApproveLevel: Int,
    val model: String,
    val hash: String,
    val createdAt: Long,
)

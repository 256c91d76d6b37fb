/*
 * Room row for a rule owned by a profile; deleting the profile deletes its rules through the
 * cascade.
 */
package pro.zalvidor.claudectl.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The four-column index follows RuleDao.listFor: it filters on profileId and kind, then orders by
 * builtIn and pattern.
 */
@Entity(
    tableName = "rules",
    foreignKeys = [
        ForeignKey(
            entity = ProfileEntity::class,
            parentColumns = ["id"],
            childColumns = ["profileId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index(value = ["profileId", "kind", "builtIn", "pattern"]),
        Index(value = ["profileId"]),
    ],
)
data class RuleEntity(
    @PrimaryKey
    val id: String,
    val profileId: String,
    @ColumnInfo(name = "kind")
    val kind: String,
    val pattern: String,
    val builtIn: Boolean,
    val createdAt: Long,
)

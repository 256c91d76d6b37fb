/*
 * Room access to two tables: briefs, looked up by agentId, and brief drafts, looked up by
 * workspaceId. Single-row reads return null when no row matches.
 */
package pro.zalvidor.claudectl.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BriefDao {

    @Query("SELECT * FROM briefs WHERE agentId = :agentId")
    suspend fun byAgent(agentId: String): BriefEntity?

    @Query("SELECT * FROM briefs")
    suspend fun all(): List<BriefEntity>

    /**
     * Emits the whole list again each time the briefs table changes.
     */
    @Query("SELECT * FROM briefs")
    fun observeAll(): Flow<List<BriefEntity>>

    /**
     * With REPLACE, a row that conflicts on a key is removed and the new one written, so this call
     * both inserts and updates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(brief: BriefEntity)

    /**
     * Deleting an agentId that has no row changes nothing.
     */
    @Query("DELETE FROM briefs WHERE agentId = :agentId")
    suspend fun delete(agentId: String)

    @Query("SELECT * FROM brief_drafts WHERE workspaceId = :workspaceId")
    suspend fun draft(workspaceId: String): BriefDraftEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveDraft(draft: BriefDraftEntity)

    @Query("DELETE FROM brief_drafts WHERE workspaceId = :workspaceId")
    suspend fun deleteDraft(workspaceId: String)
}

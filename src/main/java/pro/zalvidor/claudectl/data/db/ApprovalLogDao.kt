/*
 * Room queries over the approval_log audit table: inserts, newest-first reads capped at 300 rows
 * by default, and deletion of either every row or one profile's rows. The observe queries return
 * Flows that emit again whenever the table changes.
 */
package pro.zalvidor.claudectl.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ApprovalLogDao {

    @Insert
    suspend fun insert(entry: ApprovalLogEntity)

    @Query("SELECT * FROM approval_log ORDER BY at DESC LIMIT :limit")
    fun observeRecent(limit: Int = 300): Flow<List<ApprovalLogEntity>>

    @Query("SELECT * FROM approval_log WHERE profileId = :profileId ORDER BY at DESC LIMIT :limit")
    fun observeFor(profileId: String, limit: Int = 300): Flow<List<ApprovalLogEntity>>

    @Query("DELETE FROM approval_log")
    suspend fun clear()

    @Query("DELETE FROM approval_log WHERE profileId = :profileId")
    suspend fun clearFor(profileId: String)
}

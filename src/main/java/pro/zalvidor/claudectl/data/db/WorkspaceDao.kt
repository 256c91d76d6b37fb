/*
 * Room access to workspaces scoped to a profile: a Flow and a one-off list, both ordered by
 * creation time, plus lookup, insert, update and delete by id.
 */
package pro.zalvidor.claudectl.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface WorkspaceDao {
    /**
     * Oldest first, so a workspace keeps its place in the list.
     */
    @Query("SELECT * FROM workspaces WHERE profileId = :profileId ORDER BY createdAt")
    fun observeFor(profileId: String): Flow<List<WorkspaceEntity>>

    @Query("SELECT * FROM workspaces WHERE profileId = :profileId ORDER BY createdAt")
    suspend fun listFor(profileId: String): List<WorkspaceEntity>

    @Query("SELECT * FROM workspaces WHERE id = :id")
    suspend fun byId(id: String): WorkspaceEntity?

    @Insert
    suspend fun insert(workspace: WorkspaceEntity)

    /**
     * Matches the row by primary key and changes nothing if no row has that id.
     */
    @Update
    suspend fun update(workspace: WorkspaceEntity)

    @Query("DELETE FROM workspaces WHERE id = :id")
    suspend fun deleteById(id: String)
}

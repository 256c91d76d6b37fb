/*
 * Room queries over known_hosts, addressed by row id or by hostPort, where several rows may share
 * one hostPort; observeAll emits the whole table, sorted, again after each change.
 */
package pro.zalvidor.claudectl.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface KnownHostDao {
    @Query("SELECT * FROM known_hosts")
    suspend fun all(): List<KnownHostEntity>

    @Query("SELECT * FROM known_hosts ORDER BY hostPort")
    fun observeAll(): Flow<List<KnownHostEntity>>

    @Query("SELECT * FROM known_hosts WHERE hostPort = :hostPort")
    suspend fun forHost(hostPort: String): List<KnownHostEntity>

    /**
     * Inserts the row, or replaces the one with the same primary key.
     */
    @Upsert
    suspend fun upsert(host: KnownHostEntity)

    @Query("DELETE FROM known_hosts WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM known_hosts WHERE hostPort = :hostPort")
    suspend fun deleteForHost(hostPort: String)
}

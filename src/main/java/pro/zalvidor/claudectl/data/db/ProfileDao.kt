/*
 * Room access to the profiles table: Flow queries for the whole list or one profile emit again on
 * table changes, and suspend calls look up, upsert, delete or count rows.
 */
package pro.zalvidor.claudectl.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ProfileDao {
    /**
     * Profiles sharing a sortIndex fall back to alphabetical order by name.
     */
    @Query("SELECT * FROM profiles ORDER BY sortIndex, name")
    fun observeAll(): Flow<List<ProfileEntity>>

    @Query("SELECT * FROM profiles WHERE id = :id")
    suspend fun byId(id: String): ProfileEntity?

    @Query("SELECT * FROM profiles WHERE id = :id")
    fun observe(id: String): Flow<ProfileEntity?>

    /**
     * Inserts a new id or updates the existing row with that primary key.
     */
    @Upsert
    suspend fun upsert(profile: ProfileEntity)

    @Delete
    suspend fun delete(profile: ProfileEntity)

    @Query("DELETE FROM profiles WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("SELECT COUNT(*) FROM profiles")
    suspend fun count(): Int
}

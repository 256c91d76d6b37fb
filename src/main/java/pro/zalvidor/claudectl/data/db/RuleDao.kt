/*
 * Room access to per-profile rules: a Flow and a one-off list read them sorted with built-ins
 * first, alongside count, insert and delete-by-id calls.
 */
package pro.zalvidor.claudectl.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/*
 * Per-profile rules, grouped by kind.
 */
@Dao
interface RuleDao {
    /**
     * The selected columns match RuleEntity's fields. builtIn DESC puts true (1) before false (0)
     * within each kind.
     */
    @Query("SELECT id, profileId, kind, pattern, builtIn, createdAt FROM rules WHERE profileId = :profileId ORDER BY kind, builtIn DESC, pattern")
    fun observeFor(profileId: String): Flow<List<RuleEntity>>

    @Query("SELECT id, profileId, kind, pattern, builtIn, createdAt FROM rules WHERE profileId = :profileId AND kind = :kind ORDER BY builtIn DESC, pattern")
    suspend fun listFor(profileId: String, kind: String): List<RuleEntity>

    @Query("SELECT COUNT(*) FROM rules WHERE profileId = :profileId")
    suspend fun countFor(profileId: String): Int

    @Insert
    suspend fun insert(rule: RuleEntity): Long

    // Inserts the rules one by one.
    suspend fun insertAll(rules: List<RuleEntity>) {
        // The rules are inserted one call at a time with no @Transaction. A failure partway, such
        // as a duplicate id, keeps the rules inserted before it.
        for (rule in rules) {
            insert(rule)
        }
    }

    @Query("DELETE FROM rules WHERE id = :id")
    suspend fun deleteById(id: String)
}

/*
 * Manages a profile's allow and deny patterns by mapping stored rule rows to domain rules: reads
 * come from the DAO as flows or one-shot lists, and user additions are trimmed and deduplicated
 * before insert. Seeding fills an empty profile with built-in defaults. engineFor reads a
 * profile's current patterns each time it is called, so a new profile only gets the defaults if
 * seedDefaults has run first.
 */
package pro.zalvidor.claudectl.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import pro.zalvidor.claudectl.autoapprove.AutoApproveEngine
import pro.zalvidor.claudectl.autoapprove.StopList
import pro.zalvidor.claudectl.data.db.RuleDao
import pro.zalvidor.claudectl.data.db.RuleEntity
import pro.zalvidor.claudectl.domain.Rule
import pro.zalvidor.claudectl.domain.RuleKind
import java.util.UUID

class RuleRepository(private val dao: RuleDao) {

    fun observe(profileId: String): Flow<List<Rule>> =
        dao.observeFor(profileId).map { list -> list.map { it.toDomain() } }

    /**
     * Filtering happens in memory after mapping, so each emission still loads every kind for the
     * profile.
     */
    fun observe(profileId: String, kind: RuleKind): Flow<List<Rule>> =
        observe(profileId).map { list -> list.filter { it.kind == kind } }

    suspend fun patterns(profileId: String, kind: RuleKind): List<String> =
        dao.listFor(profileId, kind.name).map { it.pattern }

    suspend fun add(profileId: String, kind: RuleKind, pattern: String): Boolean {
        val cleaned = pattern.trim()
        if (cleaned.isEmpty()) return false
        // The duplicate check compares exact, case-sensitive strings within the same kind. For
        // example, " Read " trims to "Read", matches an existing ALLOW "Read", and returns false.
        val existing = dao.listFor(profileId, kind.name).map { it.pattern }
        if (cleaned in existing) return false
        dao.insert(
            RuleEntity(
                id = UUID.randomUUID().toString(),
                profileId = profileId,
                kind = kind.name,
                pattern = cleaned,
                builtIn = false,
                createdAt = System.currentTimeMillis(),
            ),
        )
        return true
    }

    suspend fun remove(id: String) {
        dao.deleteById(id)
    }

    /**
     * Inserts the default deny and allow rules for a profile that has no
     * rules yet. Re-running won't duplicate rules.
     */
    suspend fun seedDefaults(profileId: String) {
        // Any existing row skips all seeding, including a user-added one.
        if (dao.countFor(profileId) > 0) return
        val now = System.currentTimeMillis()
        val deny = StopList.DEFAULT_PATTERNS.map {
            RuleEntity(UUID.randomUUID().toString(), profileId, "DENY", it, builtIn = true, createdAt = now)
        }
        val allow = DEFAULT_ALLOW.map {
            RuleEntity(UUID.randomUUID().toString(), profileId, "ALLOW", it, builtIn = true, createdAt = now)
        }
        dao.insertAll(deny + allow)
    }

    /** Builds an auto-approve engine from the profile's deny and allow patterns. */
    suspend fun engineFor(profileId: String): AutoApproveEngine =
        AutoApproveEngine.of(patterns(profileId, RuleKind.DENY), patterns(profileId, RuleKind.ALLOW))

    companion object {
        val DEFAULT_ALLOW: List<String> = listOf(
            "Read",
            "Glob",
            "Grep",
            "Edit",
            "Bash(git status:*)",
            "Bash(git diff:*)",
            "Bash(git commit:*)",
        )
    }
}

private fun RuleEntity.toDomain(): Rule = Rule(
    id = id,
    profileId = profileId,
    kind = runCatching { RuleKind.valueOf(kind) }.getOrDefault(RuleKind.DENY),
    pattern = pattern,
    builtIn = builtIn,
)

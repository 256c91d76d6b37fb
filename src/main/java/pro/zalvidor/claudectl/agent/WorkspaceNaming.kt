package pro.zalvidor.claudectl.agent

import java.security.MessageDigest

/**
 * Pure rules for the **workspace ↔ session ↔ agent** triad.
 *
 *  - `tmuxSession` — deterministic: `claudectl-<slug>-<hash4>`, so the session can be
 *    re-derived from profile and path alone.
 *  - `agent name` — a human label derived from the workspace name and an ordinal.
 */
object WorkspaceNaming {

    /** Owned sessions carry this prefix. */
    const val SESSION_PREFIX = "claudectl"

    private const val MAX_SLUG = 24
    private const val HASH_CHARS = 4

    /**
     * The directory's last path component, lowercased, with every character that is not a
     * letter or digit turned into `-`, runs of `-` collapsed and cut to [MAX_SLUG] chars;
     * `workspace` when nothing is left.
     */
    fun slug(path: String): String {
        val base = path.trimEnd('/').substringAfterLast('/').ifEmpty {
            path.trim('/')
        }
        val lower = base.lowercase()
        val mapped = lower.map { if (it.isLetterOrDigit()) it else '-' }.joinToString("")
        val collapsed = mapped.trim('-').replace(Regex("-+"), "-")
        return collapsed.take(MAX_SLUG).ifEmpty { "workspace" }
    }

    /** First [HASH_CHARS] hex chars of `sha256(profileId:path)`. */
    fun hash(profileId: String, path: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$profileId:${normalisePath(path)}".toByteArray())
        return digest.joinToString("") { "%02x".format(it) }.take(HASH_CHARS)
    }

    /**
     * The tmux session id for an ordinal. Ordinal 1 has **no** suffix; further sessions on
     * one directory append `-2`, `-3`, …
     */
    fun sessionName(profileId: String, path: String, ordinal: Int = 1): String {
        val base = "$SESSION_PREFIX-${slug(path)}-${hash(profileId, path)}"
        return if (ordinal <= 1) base else "$base-$ordinal"
    }

    /** Smallest ordinal whose name is not already [taken] — reuses numbers freed by deletion. */
    fun nextFreeOrdinal(profileId: String, path: String, taken: Set<String>): Int {
        var ordinal = 1
        while (sessionName(profileId, path, ordinal) in taken) ordinal++
        return ordinal
    }

    /** The workspace name, with ` #<ordinal>` appended from ordinal 2 on. */
    fun agentName(workspaceName: String, ordinal: Int): String =
        if (ordinal <= 1) workspaceName else "$workspaceName #$ordinal"

    /** Whether a tmux session on the host is ours to manage. Anything else is foreign. */
    fun isOurSession(name: String): Boolean = name.startsWith("$SESSION_PREFIX-")

    /** Trims whitespace, collapses repeated slashes and drops a trailing slash (except for `/`). */
    fun normalisePath(path: String): String =
        path.trim().replace(Regex("/+"), "/").let { if (it.length > 1) it.trimEnd('/') else it }

    /**
     * Whether two directories must not be paired as one workspace: true when they are
     * identical after normalisation, or when one is nested inside the other.
     */
    fun overlaps(existing: String, candidate: String): Boolean {
        val a = normalisePath(existing)
        val b = normalisePath(candidate)
        if (a == b) return true
        return "$b/".startsWith("$a/") || "$a/".startsWith("$b/")
    }
}

package pro.zalvidor.claudectl.agent

/**
 * The naming convention for claudectl shell sessions: `claudectl-shell` for the first shell and
 * `claudectl-shell-<N>` for later ones.
 *
 * The base name carries no suffix, so it is ordinal 1 of the scheme.
 */
object ShellSession {

    /** The name of the first shell session, and the root of every other. */
    private const val BASE = "claudectl-shell"

    /** Where a new shell starts on the remote host: the home directory. */
    const val DEFAULT_DIRECTORY = "~"

    /** The ASCII bytes `exit`, sent to a shell client to end its shell. */
    val EXIT_COMMAND: ByteArray = "exit".toByteArray(Charsets.US_ASCII)

    /**
     * The session name for the [ordinal]th shell: ordinal 1 (or less) is [BASE]; ordinal n>1 is
     * `claudectl-shell-<n>`.
     */
    fun sessionName(ordinal: Int): String = if (ordinal <= 1) BASE else "$BASE-$ordinal"

    /** Whether [name] follows the shell-session convention. */
    fun isShellSession(name: String): Boolean =
        name == BASE || (name.startsWith("$BASE-") && name.removePrefix("$BASE-").toIntOrNull() != null)

    /**
     * The lowest shell ordinal whose session is NOT in [taken]. A freed slot is reused, so with
     * `claudectl-shell` free and `claudectl-shell-2` taken, the result is 1.
     */
    fun nextFreeOrdinal(taken: Set<String>): Int =
        generateSequence(1) { it + 1 }.first { sessionName(it) !in taken }

    /**
     * Decides which shell session to open, given the [live] sessions and those already [tracked].
     *
     * - A live shell session that is not tracked is reused; among several, the lowest ordinal wins.
     * - With no free one, a new name is taken at [nextFreeOrdinal] over both sets, so it collides
     *   with neither.
     */
    fun sessionToOpen(live: Set<String>, tracked: Set<String>): String {
        // Only names that follow the shell convention are considered, so a live session of another
        // name is never handed out as a shell.
        val free = live.filter { isShellSession(it) && it !in tracked }
        // Live {claudectl-shell, claudectl-shell-3} with claudectl-shell tracked returns
        // claudectl-shell-3. Live {claudectl-shell} with it tracked returns claudectl-shell-2,
        // counted over both sets so the new name clashes with neither.
        return free.minByOrNull(::ordinalOf) ?: sessionName(nextFreeOrdinal(live + tracked))
    }

    /** The shell ordinal a name encodes, for ordering: the base is 1, `-<n>` is n, anything else 1. */
    fun ordinalOf(name: String): Int =
        if (name == BASE) 1 else name.removePrefix("$BASE-").toIntOrNull() ?: 1
}

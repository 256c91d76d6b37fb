package pro.zalvidor.claudectl.agent

/**
 * Pure sequencing for a clean bulk stop.
 *
 * Order: snapshot the live set first, then ask every live session to exit, poll until they are
 * gone or [TIMEOUT_MS] has passed, and force-kill only the stragglers. Sessions missing from the
 * first snapshot are reported as GONE. The effects are caller-supplied, so the sequencing is
 * unit-testable without real sessions or sleeps.
 */
object GracefulStop {

    /**
     * @param aliveSessions reads the set of currently live session names
     * @param sendExit asks a session to exit
     * @param kill force-terminates a session (the last resort)
     * @param wait sleeps for the given number of milliseconds
     */
    suspend fun run(
        sessionNames: List<String>,
        aliveSessions: suspend () -> Set<String>,
        sendExit: suspend (String) -> Unit,
        kill: suspend (String) -> Unit,
        wait: suspend (Long) -> Unit,
        timeoutMs: Long = TIMEOUT_MS,
        pollMs: Long = POLL_MS
    ): Map<String, StopOutcome> {
        // Empty input returns before any liveness read or exit request.
        if (sessionNames.isEmpty()) return emptyMap()
        val outcomes = HashMap<String, StopOutcome>()
        // Snapshot before sending anything.
        val alive = aliveSessions()
        // Insertion order keeps exit and kill calls in sessionNames order, and duplicate names get
        // one request.
        val pending = LinkedHashSet<String>()
        for (session in sessionNames) {
            if (alive.contains(session)) pending.add(session) else outcomes[session] = StopOutcome.GONE
        }
        // All exits are requested before the first wait, so sessions shut down within one shared
        // window.
        for (session in pending) sendExit(session)
        var waited = 0L
        // With the defaults this polls at most 20 times (10_000 / 500), the last check at 10_000
        // ms.
        while (pending.isNotEmpty() && waited < timeoutMs) {
            wait(pollMs)
            waited += pollMs
            val nowAlive = aliveSessions()
            val exited = pending.filter { it !in nowAlive }
            for (session in exited) outcomes[session] = StopOutcome.CLEAN
            pending.removeAll(exited.toSet())
        }
        for (session in pending) {
            kill(session)
            outcomes[session] = StopOutcome.FORCED
        }
        // Keys follow sessionNames order, and duplicate names collapse into one entry.
        return sessionNames.associateWith { outcomes[it] ?: StopOutcome.FORCED }
    }

    /** How long to wait for sessions to exit before force-killing the rest. */
    const val TIMEOUT_MS = 10_000L

    /** Liveness poll interval while waiting out the shutdown window. */
    const val POLL_MS = 500L
}

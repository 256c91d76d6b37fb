/*
 * Runs GracefulStop.run with in-memory fakes for the session calls and a wait that only sums its
 * delays, so nothing sleeps.
 */
package pro.zalvidor.claudectl.agent

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class GracefulStopTest {

    @Test
    fun exitedSessionsAreCleanStragglersForcedAndMissingGone() = runBlocking {
        val alive = mutableSetOf("a", "b")
        val exits = mutableListOf<String>()
        val kills = mutableListOf<String>()
        var waited = 0L
        // a and b start alive, c does not, so exit goes only to a and b. Only b is still alive
        // after the wait and gets killed, and c comes back GONE. The summed waits equal
        // TIMEOUT_MS.
        val outcomes = GracefulStop.run(
            sessionNames = listOf("a", "b", "c"),
            aliveSessions = { alive.toSet() },
            // "a" leaves on request; "b" ignores it.
            sendExit = { exits += it; if (it == "a") alive -= it },
            kill = { kills += it; alive -= it },
            wait = { waited += it },
        )
        assertEquals(mapOf("a" to StopOutcome.CLEAN, "b" to StopOutcome.FORCED, "c" to StopOutcome.GONE), outcomes)
        assertEquals(listOf("a", "b"), exits)
        assertEquals(listOf("b"), kills)
        assertEquals(GracefulStop.TIMEOUT_MS, waited)
    }
}

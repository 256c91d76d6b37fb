package pro.zalvidor.claudectl.ssh

import kotlin.random.Random

/**
 * Capped exponential backoff with jitter for reconnect attempts.
 */
class ReconnectPolicy(
    private val baseSeconds: Int = 1,
    private val maxSeconds: Int = 30,
    private val jitterFraction: Double = 0.2,
    private val random: Random = Random.Default,
) {
    /** Delay in milliseconds before reconnect [attempt] (1-based). */
    fun delayMillisFor(attempt: Int): Long {
        require(attempt >= 1) { "attempt is 1-based" }
        // The shift is capped at 16 so large attempts cannot overflow. With base 1, attempt 4
        // gives 8 s.
        val exponential = baseSeconds.toLong() shl minOf(attempt - 1, 16)
        val capped = minOf(exponential, maxSeconds.toLong())
        val jitterRange = capped * jitterFraction
        // The factor lies in [-1, 1). At the 30 s cap with 0.2, delays fall in 24..36 s.
        val jitterSeconds = jitterRange * (random.nextDouble() * 2 - 1)
        val millis = ((capped + jitterSeconds) * 1000).toLong()
        return millis.coerceAtLeast(250)
    }

    /** The planned delays in seconds for the first [attempts] tries, jitter-free. */
    fun plannedSeconds(attempts: Int): List<Long> =
        (1..attempts).map { attempt ->
            minOf(baseSeconds.toLong() shl minOf(attempt - 1, 16), maxSeconds.toLong())
        }
}

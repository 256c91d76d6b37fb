/*
 * Covers UsageStatusLine.parseBatch, which splits one read into per-agent sections under @@
 * markers, and UsageSnapshot.parse, which turns one JSON payload into a snapshot or null.
 */
package pro.zalvidor.claudectl.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The status-line payload and the batch read that carries it. */
class UsageSnapshotTest {

    /**
     * The seven_day window has a reset time but no used_percentage.
     */
    private val payload = """{"model":{"display_name":"Sonnet 4.5"},"cost":{"total_cost_usd":0.42},
 "context_window":{"used_percentage":37,"remaining_percentage":63,"total_input_tokens":74000,"context_window_size":200000},
 "rate_limits":{"five_hour":{"used_percentage":12,"resets_at":1767272400},"seven_day":{"resets_at":1767800000}}}"""

    @Test
    fun payloadIsParsedPerAgent() {
        // The noise before the first marker and agent-2's non-JSON body are dropped, so only
        // agent-1 maps. readAt is copied into the snapshot, and sevenDay is null for the window
        // lacking a used percentage.
        val read = UsageStatusLine.parseBatch("noise\n@@agent-1\n$payload\n@@agent-2\nnot json\n", readAt = 5)
        assertEquals(
            mapOf(
                "agent-1" to UsageSnapshot(
                    contextUsedPercent = 37, contextRemainingPercent = 63, contextTokens = 74000,
                    contextWindow = 200000, fiveHour = RateWindow(12, 1767272400), sevenDay = null,
                    costUsd = 0.42, modelName = "Sonnet 4.5", readAt = 5,
                ),
            ),
            read,
        )
    }

    @Test
    fun payloadWithoutUsageIsDropped() {
        // Cost and a token count alone give no snapshot, and neither does a used_percentage that
        // is not a number.
        assertNull(UsageSnapshot.parse("""{"cost":{"total_cost_usd":1.5},"context_window":{"total_input_tokens":10}}"""))
        assertNull(UsageSnapshot.parse("""{"context_window":{"used_percentage":"n/a"}}"""))
    }
}

/*
 * Checks the CLI flags each AutoApproveLevel adds and how a stored ordinal is read back.
 */
package pro.zalvidor.claudectl.autoapprove

import org.junit.Assert.assertEquals
import org.junit.Test

class AutoApproveLevelTest {

    @Test
    fun flagsPerLevel() {
        val acceptEdits = listOf("--permission-mode", "acceptEdits")
        // OFF adds nothing, even when rules are given.
        assertEquals(emptyList<String>(), AutoApproveLevel.OFF.flags(listOf("Read")))
        assertEquals(acceptEdits, AutoApproveLevel.EDITS.flags())
        // ALLOWLIST without rules is just acceptEdits; with rules it appends one --allowedTools
        // value joined by spaces.
        assertEquals(acceptEdits, AutoApproveLevel.ALLOWLIST.flags())
        assertEquals(
            acceptEdits + listOf("--allowedTools", "Bash(git:*) Read"),
            AutoApproveLevel.ALLOWLIST.flags(listOf("Bash(git:*)", "Read")),
        )
        assertEquals(listOf("--permission-mode", "bypassPermissions"), AutoApproveLevel.ALL.flags())
    }

    @Test
    fun storedOrdinalsMapBackAndUnknownOnesFallToOff() {
        // Ordinal 2 is ALLOWLIST; 7 and -1 are out of range and both fall to OFF.
        assertEquals(AutoApproveLevel.ALLOWLIST, AutoApproveLevel.fromOrdinal(2))
        assertEquals(AutoApproveLevel.OFF, AutoApproveLevel.fromOrdinal(7))
        assertEquals(AutoApproveLevel.OFF, AutoApproveLevel.fromOrdinal(-1))
    }
}

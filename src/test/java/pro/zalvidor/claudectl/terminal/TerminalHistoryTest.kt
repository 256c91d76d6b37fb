/*
 * Checks that beforeScreen returns the capture's lines above the pane, ending each with CRLF. The
 * result is cut to the latest limit lines, with an optional notice put first. Replayed into an
 * emulator, it fills the rows in order.
 */
package pro.zalvidor.claudectl.terminal

import org.junit.Assert.assertEquals
import org.junit.Test

class TerminalHistoryTest {
    /** `tmux capture-pane -p -e -J` output: history, then the three rows of the pane. */
    private val captured = "old 1\n\u001b[31mold 2\u001b[39m\n\nold 3\n\n\$ claude\n\n\n"

    @Test
    fun beforeScreenKeepsTheLatestLinesAboveThePane() {
        val history = TerminalHistory.beforeScreen(captured, paneHeight = 3, limit = 10)
        assertEquals("old 1\r\n\u001b[31mold 2\u001b[39m\r\n\r\nold 3\r\n", history)
        assertEquals(
            "(trimmed)\r\n\r\nold 3\r\n",
            TerminalHistory.beforeScreen(captured.replace("\n", "\r\n"), 3, limit = 2, truncationNotice = "(trimmed)"),
        )
        // Only blank lines above the pane yield an empty string.
        assertEquals("", TerminalHistory.beforeScreen("\n\n\$ claude\n\n\n", paneHeight = 3, limit = 10))

        val emulator = TerminalEmulator(10, 3)
        emulator.write(history)
        // The SGR codes in the history leave no text of their own, so old 2 reads plain.
        assertEquals(listOf("old 1", "old 2", "", "old 3"), emulator.snapshot(10).rows.take(4).map { row ->
            row.spans.joinToString("") { it.text }
        })
    }
}

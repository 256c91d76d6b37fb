/*
 * Checks the bytes TerminalKeys produces: a submission sent as a paste followed by a separate
 * carriage return, the xterm sequences of the navigation keys, the quick-key bar in declaration
 * order, and the control-key mapping.
 */
package pro.zalvidor.claudectl.terminal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TerminalKeysTest {
    private fun List<ByteArray>.text() = map { String(it, Charsets.UTF_8) }

    @Test
    fun submissionPastesTheTextThenPressesEnter() {
        assertEquals(listOf("fix it", "\r"), TerminalKeys.submission("fix it", bracketedPaste = false).text())
        assertEquals(
            listOf("\u001b[200~line 1\nline 2\u001b[201~", "\r"),
            TerminalKeys.submission("line 1\nline 2", bracketedPaste = true).text(),
        )
        // Whitespace-only text sends no paste, only the Enter.
        assertEquals(listOf("\r"), TerminalKeys.submission("  ", bracketedPaste = true).text())
    }

    @Test
    fun keysSendWhatAnXtermKeyboardSends() {
        val keys = listOf(
            TerminalKeys.ARROW_UP, TerminalKeys.ARROW_DOWN, TerminalKeys.ARROW_RIGHT, TerminalKeys.ARROW_LEFT,
            TerminalKeys.SHIFT_TAB, TerminalKeys.HOME, TerminalKeys.END, TerminalKeys.PAGE_UP,
            TerminalKeys.PAGE_DOWN, TerminalKeys.DELETE,
        )
        assertEquals(
            listOf("[A", "[B", "[C", "[D", "[Z", "[H", "[F", "[5~", "[6~", "[3~").map { "\u001b" + it },
            keys.text(),
        )
        assertEquals(
            listOf("\u001b", "\t", "\u001b[Z", "\u0003", "\u001b[A", "\u001b[B", "/", "@"),
            TerminalKeys.QuickKey.entries.map { it.bytes }.text(),
        )
        // Ctrl plus c gives 0x03, Ctrl plus [ gives ESC and Ctrl plus ? gives DEL. A digit has no
        // control code, so the result is null.
        assertEquals(listOf("\u0003", "\u001b", "\u007f"), listOf('c', '[', '?').map { TerminalKeys.control(it)!! }.text())
        assertNull(TerminalKeys.control('1'))
    }
}

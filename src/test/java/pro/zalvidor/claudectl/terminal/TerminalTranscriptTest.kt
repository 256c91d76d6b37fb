/*
 * Checks that plainText drops styles, trailing blanks and blank rows at both ends of a snapshot,
 * and that lineCount counts the lines, with zero for an empty screen.
 */
package pro.zalvidor.claudectl.terminal

import org.junit.Assert.assertEquals
import org.junit.Test

class TerminalTranscriptTest {
    @Test
    fun plainTextDropsStylesAndBlanksAtTheEnds() {
        val emulator = TerminalEmulator(20, 5)
        emulator.write("\r\n\u001b[1mhello\u001b[0m world\u001b[44m   \u001b[0m\r\n  indented\r\n")
        val text = TerminalTranscript.plainText(emulator.snapshot().rows)
        // The spaces with a blue background count as trailing blanks, while the indent at the
        // start of a line stays.
        assertEquals("hello world\n  indented", text)
        assertEquals(2, TerminalTranscript.lineCount(text))

        val blank = TerminalTranscript.plainText(TerminalEmulator(5, 2).snapshot().rows)
        assertEquals("", blank)
        assertEquals(0, TerminalTranscript.lineCount(blank))
    }
}

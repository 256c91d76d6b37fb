/*
 * Checks the terminal emulator by feeding it bytes or strings and reading back its visible text,
 * its styled row spans and its snapshots. A recorded tmux session is replayed in two writes split
 * inside a multi-byte character. Smaller tests cover SGR colours and erasing, ignored
 * private-marker sequences, character and line editing, scroll regions, scrollback with stable row
 * ids, and resizing on both the main and the alternate screen.
 */
package pro.zalvidor.claudectl.terminal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.zalvidor.claudectl.terminal.TerminalRow.Span

class TerminalEmulatorTest {
    /**
     * Joins a row's spans back into plain text for the assertions.
     */
    private fun TerminalRow.text() = spans.joinToString("") { it.text }

    /**
     * tmux-bash-30x6.bin is what a tmux client at 30x6 received while bash ran `seq 1 8` and a
     * coloured printf with an emoji, then the detach; the expected lines are tmux's own
     * `capture-pane -p` of the pane at that moment.
     */
    @Test
    fun replaysARecordedTmuxClientSession() {
        val bytes = javaClass.getResourceAsStream("tmux-bash-30x6.bin")!!.readBytes()
        // ISO-8859-1 maps each byte to exactly one char, so indexes found in raw are byte offsets
        // into bytes.
        val raw = String(bytes, Charsets.ISO_8859_1)
        val emoji = raw.indexOf('\u00f0')
        // The last scroll-region sequence is taken as the start of the detach. Everything before
        // it is the attached session.
        val detach = raw.lastIndexOf("\u001b[1;6r")
        val emulator = TerminalEmulator(30, 6)
        // The second write starts inside the emoji's four UTF-8 bytes.
        emulator.write(bytes.copyOfRange(0, emoji + 1))
        emulator.write(bytes.copyOfRange(emoji + 1, detach))

        // While attached, tmux has the alternate screen and bracketed paste on. Both must be off
        // after the detach bytes.
        assertTrue(emulator.alternateScreen)
        assertTrue(emulator.bracketedPaste)
        // The printf command line wraps over three 30-column rows, as tmux's own capture shows it.
        assertEquals(
            listOf(
                "8",
                "$ printf '\\033[1;38;5;208mo\\03",
                "3[2;48;2;0;0;255mb\\033[0m \uD83D\uDE00x\\",
                "n'",
                "ob \uD83D\uDE00x",
                "$",
            ),
            emulator.visibleText().lines(),
        )
        // Row 4 is the printf output. o is bold in colour 208, b keeps those attributes and adds
        // dim and background 21, and the reset before the space leaves the rest plain.
        val orange = CharAttributes(foreground = 208, bold = true)
        assertEquals(
            listOf(
                Span("o", orange),
                Span("b", orange.copy(background = 21, dim = true)),
                Span(" \uD83D\uDE00x", CharAttributes.PLAIN),
            ),
            emulator.snapshot().rows[4].spans,
        )

        emulator.write(bytes.copyOfRange(detach, bytes.size))
        assertFalse(emulator.alternateScreen)
        assertFalse(emulator.bracketedPaste)
        // After the detach, tmux's detach message is on the first line.
        assertEquals("[detached (from session t)]", emulator.visibleText().lines().first())
    }

    @Test
    fun drawsColoursErasesAndIgnoresWhatItDoesNotShow() {
        val emulator = TerminalEmulator(10, 3)
        // ab is bold red at row 2, column 3. SGR 22 then ends bold and a true-colour foreground
        // 0xFF8000 styles c. After background 44, the cursor moves to column 8 and erase-to-end
        // fills columns 8 to 10 with those attributes, while columns 6 and 7 stay plain.
        emulator.write("┌─┐\u001b[2;3H\u001b[1;31mab\u001b[22;38;2;255;128;0mc\u001b[44m\u001b[2;8H\u001b[K\u001b[0m")
        // modifyOtherKeys and kitty keyboard push/pop carry a private marker: no SGR, no cursor
        // restore. DEL prints nothing.
        emulator.write("\u001b[3;1H\u001b[s\u001b[1;1H\u001b[>4;1m\u001b[>1u\u001b[<ux\u007fy")

        val rows = emulator.snapshot().rows
        // x and y overwrite the first two box cells at the home position. Had the private-marker u
        // been taken as a cursor restore, they would have landed on row 3 instead.
        assertEquals("xy┐", rows[0].text())
        // One plain span: the private-marker m was not taken as SGR.
        assertEquals(listOf(Span("xy┐", CharAttributes.PLAIN)), rows[0].spans)
        assertEquals(
            listOf(
                Span("  ", CharAttributes.PLAIN),
                Span("ab", CharAttributes(foreground = 1, bold = true)),
                Span("c", CharAttributes(foregroundRgb = 0xFF8000)),
                Span("  ", CharAttributes.PLAIN),
                Span("   ", CharAttributes(foregroundRgb = 0xFF8000, background = 4)),
            ),
            rows[1].spans,
        )
        // Row 3 has no spans at all, so nothing was written where the cursor was saved.
        assertTrue(rows[2].spans.isEmpty())
    }

    @Test
    fun editsLinesAndCharactersAsTmuxAsks() {
        val emulator = TerminalEmulator(6, 3)
        emulator.write("abcdef\r\n1\r\n2")
        // At column 2, deleting 2 characters turns abcdef into adef plus two blanks. Inserting one
        // blank gives a, blank, def, blank. Erasing column 6 clears a cell that is already blank,
        // so the row reads "a def".
        emulator.write("\u001b[1;2H\u001b[2P\u001b[1@\u001b[1;6H\u001b[X")
        assertEquals("a def", emulator.tailText(3).lines()[0])
        // Insert-line at row 2 pushes 1 down and 2 off the bottom. Delete-line then pulls 1 back
        // up and leaves the last row empty.
        emulator.write("\u001b[2;1H\u001b[L")
        assertEquals("a def\n\n1", emulator.visibleText())
        emulator.write("\u001b[M")
        assertEquals("a def\n1\n", emulator.visibleText())
    }

    @Test
    fun scrollRegionScrollsOnlyItsOwnRows() {
        val emulator = TerminalEmulator(5, 5)
        emulator.write("top\r\n1\r\n2\r\n3\r\nbot")
        // DECSTBM homes the cursor to the screen's origin.
        emulator.write("\u001b[2;4rX")
        // A line feed at row 4, the region's bottom, scrolls only rows 2 to 4. 1 is lost, 2 and 3
        // move up, and row 5 keeps bot.
        emulator.write("\u001b[4;1H\n")
        assertEquals("Xop\n2\n3\n\nbot", emulator.visibleText())
        // Reverse index at the region's top scrolls the region down and opens a blank row 2.
        emulator.write("\u001b[2;1H\u001bM")
        assertEquals("Xop\n\n2\n3\nbot", emulator.visibleText())
        // The line scrolled out of the region did not go into scrollback.
        assertEquals(0, emulator.scrollbackSize)
    }

    @Test
    fun snapshotPutsScrollbackFirstAndKeepsRowIds() {
        // With a limit of 2, only the two most recent lines pushed off the 2-row screen are kept.
        val emulator = TerminalEmulator(4, 2, scrollbackLimit = 2)
        emulator.write("a\r\nb\r\nc\r\nd")
        val first = emulator.snapshot(scrollbackRows = 10)
        assertEquals(listOf("a", "b", "c", "d"), first.rows.map { it.text() })
        // The snapshot counts scrollback rows first, so the cursor after d is at row index 3,
        // column 1.
        assertEquals(3 to 1, first.cursorRow to first.cursorColumn)

        // e pushes c into scrollback, and the limit drops a, leaving b and c.
        emulator.write("\r\ne")
        val second = emulator.snapshot(scrollbackRows = 10)
        assertEquals(listOf("b", "c", "d", "e"), second.rows.map { it.text() })
        // A line keeps its id as it scrolls, so the list keeps its place.
        assertEquals(first.rows.drop(1).map { it.id }, second.rows.take(3).map { it.id })
        assertEquals(4, second.rows.map { it.id }.toSet().size)
        // Without scrollbackRows, the snapshot holds only the screen.
        assertEquals(listOf("d", "e"), emulator.snapshot().rows.map { it.text() })
    }

    @Test
    fun resizeKeepsTheTextAboveTheCursorOnBothScreens() {
        val emulator = TerminalEmulator(6, 4)
        emulator.write("one\r\ntwo\r\nthree")
        // Shrinking to 4x2 keeps the last two lines up to the cursor's line, cut to 4 columns, and
        // moves one into scrollback.
        emulator.resize(4, 2)
        assertEquals("two\nthre", emulator.visibleText())
        assertEquals(listOf("one", "two", "thre"), emulator.snapshot(10).rows.map { it.text() })

        // tmux switches to the alternate screen, the view is resized, then tmux leaves.
        val attached = TerminalEmulator(10, 4)
        attached.write("a\r\nb\r\nc\r\nd\u001b[?1049h")
        // The resize happens on the alternate screen. On leaving it, the main screen still shows d
        // at the cursor, and z follows on the next line.
        attached.resize(8, 2)
        attached.write("\u001b[?1049l\r\nz")
        assertEquals("d\nz", attached.visibleText())
        attached.write("\u001b[?1049h")
        // After growing to 5 rows on the alternate screen, the main screen keeps d and z at the
        // top, and the line feeds move down to y on the last row without scrolling.
        attached.resize(8, 5)
        attached.write("\u001b[?1049l\r\n\r\n\r\ny")
        assertEquals("d\nz\n\n\ny", attached.visibleText())
    }
}

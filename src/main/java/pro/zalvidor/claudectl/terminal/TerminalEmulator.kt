package pro.zalvidor.claudectl.terminal

/**
 * Headless terminal emulator: consumes the byte output of a PTY and maintains
 * a character grid the way a terminal emulator would.
 *
 *  - Alternate screen buffers (modes 47/1047/1049) are emulated with a
 *    separate grid, so full-screen applications draw into it instead of the
 *    main screen.
 *  - Scroll regions, line/clear erase, insert/delete lines & chars, the usual
 *    ESC/CSI/OSC commands are all handled.
 *  - A capped scrollback buffer keeps prior screen content so the view is not
 *    lost the moment output scrolls.
 *
 * Not a full VT100/xterm implementation: no double-width CJK handling, no
 * mouse reporting, no character-set translation.
 */
public class TerminalEmulator(
    columns: Int = 80,
    rows: Int = 24,
    private val scrollbackLimit: Int = DEFAULT_SCROLLBACK,
) {
    public companion object {
        public const val DEFAULT_SCROLLBACK: Int = 2000

        private const val TAB_WIDTH = 8
    }

    private enum class State { GROUND, ESCAPE, CSI, OSC, OSC_ESC, CHARSET }

    private data class Cursor(var row: Int, var column: Int)

    /**
     * Keeping at least one column and row means rows - 1 and columns - 1 are never negative.
     */
    public var columns: Int = columns.coerceAtLeast(1)
        private set

    public var rows: Int = rows.coerceAtLeast(1)
        private set

    private var screen: ArrayDeque<TerminalLine> = ArrayDeque()
    private val scrollback = ArrayDeque<TerminalLine>()
    private var cursor = Cursor(0, 0)
    private var attributes: CharAttributes = CharAttributes.PLAIN
    private var scrollTop = 0
    /**
     * The scroll region bounds are inclusive row indices.
     */
    private var scrollBottom = this.rows - 1

    /** Whether the cursor is shown; DEC private mode `?25h`/`?25l`. */
    public var cursorVisible: Boolean = true
        private set

    /** True while an application has switched to its own buffer. */
    public var alternateScreen: Boolean = false
        private set

    public var bracketedPaste: Boolean = false
        private set

    public var title: String? = null
        private set

    public val scrollbackSize: Int
        get() = scrollback.size

    private var state = State.GROUND
    private val paramBuffer = StringBuilder()
    private val stringBuffer = StringBuilder()
    private var csiPrivate: Char? = null
    private var csiIntermediate: Char? = null

    /**
     * Main-buffer state kept while the alternate screen is active, and the
     * cursor saved by `ESC 7` / `CSI s`.
     */
    private var savedMainCursor: Cursor? = null
    private var savedScreen: ArrayDeque<TerminalLine>? = null
    private var savedCursor: Cursor? = null

    private var utf8Accumulator = 0
    private var utf8Remaining = 0

    init {
        repeat(this.rows) { screen.addLast(TerminalLine(this.columns)) }
    }

    // --- Writing -----------------------------------------------------------

    // The reader thread writes while the screen resizes and reads it: writing, resizing and
    // reading take the emulator's lock.
    @Synchronized
    public fun write(bytes: ByteArray, length: Int = bytes.size) {
        // length must not exceed bytes.size.
        for (index in 0 until length) {
            feed(bytes[index].toInt() and 0xFF)
        }
    }

    public fun write(text: String) {
        write(text.toByteArray(Charsets.UTF_8))
    }

    private fun feed(byte: Int) {
        // Multi-byte state lives in the instance, so a UTF-8 sequence split across two write calls
        // still decodes. Example: E2 82 AC gives 0x02, then 0x82, then 0x20AC.
        if (utf8Remaining > 0) {
            if (byte and 0xC0 == 0x80) {
                utf8Accumulator = (utf8Accumulator shl 6) or (byte and 0x3F)
                utf8Remaining--
                if (utf8Remaining == 0) emitCodePoint(utf8Accumulator)
                return
            }
            // Malformed sequence: drop it and reprocess this byte from scratch below.
            utf8Remaining = 0
        }
        when {
            // Only bytes below 0x80 reach the control and escape parser. A single 8-bit byte such
            // as 0x9B falls through as a stray continuation byte and is dropped.
            byte < 0x80 -> handleByte(byte)
            byte and 0xE0 == 0xC0 -> { utf8Accumulator = byte and 0x1F; utf8Remaining = 1 }
            byte and 0xF0 == 0xE0 -> { utf8Accumulator = byte and 0x0F; utf8Remaining = 2 }
            byte and 0xF8 == 0xF0 -> { utf8Accumulator = byte and 0x07; utf8Remaining = 3 }
            // Stray continuation byte with no lead: dropped.
        }
    }

    private fun emitCodePoint(codePoint: Int) {
        when (state) {
            State.OSC, State.OSC_ESC -> stringBuffer.appendCodePoint(codePoint)
            else -> if (codePoint >= 0x20) {
                // Each UTF-16 half is printed separately, so a supplementary code point takes two
                // columns.
                if (Character.isSupplementaryCodePoint(codePoint)) {
                    val chars = Character.toChars(codePoint)
                    printChar(chars[0])
                    printChar(chars[1])
                } else {
                    printChar(codePoint.toChar())
                }
            }
        }
    }

    private fun handleByte(byte: Int) {
        val ch = byte.toChar()
        when (state) {
            State.GROUND -> when {
                byte == 0x1B -> {
                    state = State.ESCAPE
                    csiPrivate = null
                    csiIntermediate = null
                }
                byte == 0x0A || byte == 0x0B || byte == 0x0C -> lineFeed()
                // Clearing wrapPending lets the next character overwrite column 0 of the same
                // line.
                byte == 0x0D -> { cursor.column = 0; wrapPending = false }
                byte == 0x08 -> backspace()
                byte == 0x09 -> tab()
                byte == 0x07 -> Unit // BEL
                byte < 0x20 || byte == 0x7F -> Unit // Other C0 controls and DEL are ignored.
                else -> printChar(ch)
            }

            State.ESCAPE -> handleEscape(ch)

            State.CSI -> when {
                // ':' is accepted so that colon-separated SGR subparameters do not abort the
                // sequence.
                ch in '0'..'9' || ch == ';' || ch == ':' -> paramBuffer.append(ch)
                // The private marker is stored once per sequence; a later marker replaces an
                // earlier one.
                ch == '?' || ch == '>' || ch == '<' || ch == '=' -> csiPrivate = ch
                ch.code in 0x20..0x2F -> csiIntermediate = ch
                ch.code in 0x40..0x7E -> {
                    dispatchCsi(ch)
                    resetParser()
                }
                else -> resetParser() // Malformed CSI sequence, drop it.
            }

            // OSC strings end with BEL or ST (ESC \\); only window titles are
            // kept, anything else is consumed and discarded without affecting
            // the grid.
            State.OSC -> when (byte) {
                0x07 -> { dispatchOsc(); resetParser() }
                0x1B -> state = State.OSC_ESC
                else -> stringBuffer.append(ch)
            }

            State.OSC_ESC -> {
                // After ESC inside an OSC, any byte other than a backslash ends the string without
                // dispatching. That byte is not parsed as a new escape.
                if (ch == '\\') dispatchOsc() else stringBuffer.append(ch)
                resetParser()
            }

            // ESC ( B, ESC ) B etc. designate character sets, which are not
            // mapped at all; the final byte is consumed and ignored.
            State.CHARSET -> state = State.GROUND
        }
    }

    private fun handleEscape(ch: Char) {
        when (ch) {
            '[' -> { state = State.CSI; paramBuffer.setLength(0) }
            ']' -> { state = State.OSC; stringBuffer.setLength(0) }
            '(', ')', '*', '+' -> state = State.CHARSET
            '7' -> { saveCursor(); state = State.GROUND }
            '8' -> { restoreCursor(); state = State.GROUND }
            'D' -> { index(); state = State.GROUND }
            'E' -> { cursor.column = 0; index(); state = State.GROUND }
            'M' -> { reverseIndex(); state = State.GROUND }
            'c' -> { reset(); state = State.GROUND }
            else -> state = State.GROUND // Unknown two-byte escape, ignored.
        }
    }

    private fun resetParser() {
        state = State.GROUND
        paramBuffer.setLength(0)
        stringBuffer.setLength(0)
        csiPrivate = null
        csiIntermediate = null
    }

    // --- Cursor / grid primitives -----------------------------------------

    private var wrapPending = false

    /**
     * Deferred wrap: a character written in the last column sets wrapPending instead of moving the
     * cursor. With 80 columns, exactly 80 characters followed by CR LF leave no blank line; only
     * an 81st printable character wraps.
     */
    private fun printChar(ch: Char) {
        if (wrapPending) {
            cursor.column = 0
            lineFeed()
            wrapPending = false
        }
        lineAt(cursor.row).put(cursor.column, ch, attributes)
        if (cursor.column + 1 >= columns) {
            wrapPending = true
        } else {
            cursor.column++
        }
    }

    private fun backspace() {
        wrapPending = false
        if (cursor.column > 0) cursor.column--
    }

    private fun tab() {
        wrapPending = false
        // Next multiple of 8: column 5 goes to 8 and column 8 goes to 16. The result is capped at
        // the last column.
        val next = ((cursor.column / TAB_WIDTH) + 1) * TAB_WIDTH
        cursor.column = minOf(next, columns - 1)
    }

    private fun lineFeed() {
        wrapPending = false
        // Scrolling happens only on the region's bottom line. A cursor below the region moves down
        // until the last row and then stays.
        if (cursor.row == scrollBottom) {
            scrollUp(1)
        } else if (cursor.row < rows - 1) {
            cursor.row++
        }
    }

    private fun index() = lineFeed()

    private fun reverseIndex() {
        wrapPending = false
        if (cursor.row == scrollTop) {
            scrollDown(1)
        } else if (cursor.row > 0) {
            cursor.row--
        }
    }

    private fun scrollUp(count: Int) {
        repeat(count) {
            // Removing at scrollTop and inserting at scrollBottom keeps screen.size equal to rows.
            // Lines outside the region never move.
            val top = screen.removeAt(scrollTop)
            // Only primary buffer, top-of-screen scrolls demote into
            // scrollback; alternate-screen apps (vim etc.) never accumulate.
            if (!alternateScreen && scrollTop == 0) {
                scrollback.addLast(top)
                // The cap is enforced on every push, so scrollback never exceeds scrollbackLimit.
                // A limit of 0 keeps nothing.
                while (scrollback.size > scrollbackLimit) scrollback.removeFirst()
            }
            screen.add(scrollBottom, TerminalLine(columns))
        }
    }

    private fun scrollDown(count: Int) {
        repeat(count) {
            screen.removeAt(scrollBottom)
            screen.add(scrollTop, TerminalLine(columns))
        }
    }

    private fun lineAt(row: Int): TerminalLine {
        // Out-of-range rows are clamped to the nearest edge line instead of throwing.
        return screen[row.coerceIn(0, rows - 1)]
    }

    // --- CSI dispatch ------------------------------------------------------

    private fun params(): List<Int> {
        val raw = paramBuffer.toString()
        // An empty buffer splits to [""] and yields [0]. Non-numeric parts and numbers too large
        // for Int also become 0. A colon subparameter keeps only its head, so "4:3" reads as 4.
        return raw.split(';').map { part ->
            part.substringBefore(':').toIntOrNull() ?: 0
        }
    }

    private fun param(index: Int, default: Int): Int {
        val list = params()
        // Zero and missing both mean "use the default", so `CSI 0 A` moves one row like `CSI A`.
        return list.getOrNull(index)?.takeIf { it != 0 } ?: default
    }

    private fun dispatchCsi(finalByte: Char) {
        // A private marker (`CSI > 4;1 m`, `CSI < u`) names another command; only modes use it here.
        if (csiPrivate != null && finalByte != 'h' && finalByte != 'l') return
        val p = params()
        when (finalByte) {
            'A' -> { cursor.row = (cursor.row - param(0, 1)).coerceAtLeast(scrollTop); wrapPending = false }
            'B' -> { cursor.row = (cursor.row + param(0, 1)).coerceAtMost(scrollBottom); wrapPending = false }
            'C' -> { cursor.column = (cursor.column + param(0, 1)).coerceAtMost(columns - 1); wrapPending = false }
            'D' -> { cursor.column = (cursor.column - param(0, 1)).coerceAtLeast(0); wrapPending = false }
            'E' -> { cursor.row = (cursor.row + param(0, 1)).coerceAtMost(scrollBottom); cursor.column = 0 }
            'F' -> { cursor.row = (cursor.row - param(0, 1)).coerceAtLeast(scrollTop); cursor.column = 0 }
            'G', '`' -> { cursor.column = (param(0, 1) - 1).coerceIn(0, columns - 1); wrapPending = false }
            'H', 'f' -> {
                // Parameters are 1-based. Positions are absolute on the screen, not relative to
                // the scroll region.
                cursor.row = (param(0, 1) - 1).coerceIn(0, rows - 1)
                cursor.column = (param(1, 1) - 1).coerceIn(0, columns - 1)
                wrapPending = false
            }
            'd' -> { cursor.row = (param(0, 1) - 1).coerceIn(0, rows - 1); wrapPending = false }
            'J' -> eraseInDisplay(p.firstOrNull() ?: 0)
            'K' -> eraseInLine(p.firstOrNull() ?: 0)
            'X' -> {
                val count = param(0, 1)
                lineAt(cursor.row).clear(cursor.column, cursor.column + count, attributes.orNull())
            }
            'P' -> lineAt(cursor.row).deleteChars(cursor.column, param(0, 1), attributes.orNull())
            '@' -> lineAt(cursor.row).insertChars(cursor.column, param(0, 1), attributes.orNull())
            'L' -> insertLines(param(0, 1))
            'M' -> deleteLines(param(0, 1))
            'S' -> scrollUp(param(0, 1))
            'T' -> scrollDown(param(0, 1))
            'm' -> applySgr(p)
            'h' -> setMode(p, enable = true)
            'l' -> setMode(p, enable = false)
            'r' -> {
                // The bottom defaults to the last row and is never above the top. Example: `CSI
                // 5;20 r` on 24 rows gives scrollTop 4 and scrollBottom 19, and the cursor moves
                // home to row 0, column 0.
                scrollTop = (param(0, 1) - 1).coerceIn(0, rows - 1)
                scrollBottom = (param(1, rows) - 1).coerceIn(scrollTop, rows - 1)
                cursor.row = 0
                cursor.column = 0
            }
            's' -> saveCursor()
            'u' -> restoreCursor()
            else -> Unit // Unsupported CSI command, ignored (graceful degradation).
        }
    }

    private fun eraseInDisplay(mode: Int) {
        // Erased cells take the current attributes unless they are plain, so a coloured background
        // fills cleared areas.
        val attrs = attributes.orNull()
        when (mode) {
            0 -> {
                lineAt(cursor.row).clear(cursor.column, columns, attrs)
                for (row in (cursor.row + 1) until rows) lineAt(row).clear(attributes = attrs)
            }
            1 -> {
                lineAt(cursor.row).clear(0, cursor.column + 1, attrs)
                for (row in 0 until cursor.row) lineAt(row).clear(attributes = attrs)
            }
            2 -> for (row in 0 until rows) lineAt(row).clear(attributes = attrs)
            // Mode 3 clears only scrollback; the visible grid is unchanged.
            3 -> scrollback.clear()
            else -> Unit
        }
        wrapPending = false
    }

    private fun eraseInLine(mode: Int) {
        val line = lineAt(cursor.row)
        val attrs = attributes.orNull()
        when (mode) {
            0 -> line.clear(cursor.column, columns, attrs)
            1 -> line.clear(0, cursor.column + 1, attrs)
            2 -> line.clear(attributes = attrs)
            else -> Unit
        }
        wrapPending = false
    }

    private fun insertLines(count: Int) {
        // Outside the scroll region the command is ignored. The count is capped at the lines from
        // the cursor to scrollBottom, so pushed-out lines are discarded.
        if (cursor.row !in scrollTop..scrollBottom) return
        val n = count.coerceAtMost(scrollBottom - cursor.row + 1)
        repeat(n) {
            screen.removeAt(scrollBottom)
            screen.add(cursor.row, TerminalLine(columns))
        }
    }

    private fun deleteLines(count: Int) {
        if (cursor.row !in scrollTop..scrollBottom) return
        val n = count.coerceAtMost(scrollBottom - cursor.row + 1)
        repeat(n) {
            screen.removeAt(cursor.row)
            screen.add(scrollBottom, TerminalLine(columns))
        }
    }

    private fun setMode(modes: List<Int>, enable: Boolean) {
        // Non-private modes such as `CSI 4 h` are ignored.
        if (csiPrivate != '?') return // Only DEC private modes handled here.
        for (mode in modes) {
            when (mode) {
                25 -> cursorVisible = enable
                1047, 1049, 47 -> switchAlternateScreen(enable, alsoSaveCursor = mode == 1049)
                2004 -> bracketedPaste = enable
                else -> Unit
            }
        }
    }

    private fun switchAlternateScreen(enable: Boolean, alsoSaveCursor: Boolean) {
        // Repeated enables are no-ops, so a second `?1049h` cannot overwrite savedScreen with the
        // alternate grid.
        if (enable == alternateScreen) return
        if (enable) {
            if (alsoSaveCursor) savedMainCursor = cursor.copy()
            // The main grid is kept by reference and is not written while the alternate screen is
            // active.
            savedScreen = screen
            screen = ArrayDeque()
            repeat(rows) { screen.addLast(TerminalLine(columns)) }
            cursor = Cursor(0, 0)
        } else {
            savedScreen?.let { screen = it }
            savedScreen = null
            // Only mode 1049 stores savedMainCursor; leaving via 47 or 1047 without it puts the
            // cursor at the origin.
            cursor = savedMainCursor?.copy() ?: Cursor(0, 0)
            savedMainCursor = null
        }
        alternateScreen = enable
        scrollTop = 0
        scrollBottom = rows - 1
        wrapPending = false
    }

    // --- SGR ---------------------------------------------------------------

    private fun applySgr(params: List<Int>) {
        if (params.isEmpty()) {
            attributes = CharAttributes.PLAIN
            return
        }
        var i = 0
        while (i < params.size) {
            val code = params[i]
            attributes = when (code) {
                0 -> CharAttributes.PLAIN
                1 -> attributes.copy(bold = true)
                2 -> attributes.copy(dim = true)
                3 -> attributes.copy(italic = true)
                4 -> attributes.copy(underline = true)
                5, 6 -> attributes.copy(blink = true)
                7 -> attributes.copy(inverse = true)
                8 -> attributes.copy(hidden = true)
                9 -> attributes.copy(strikethrough = true)
                21, 22 -> attributes.copy(bold = false, dim = false)
                23 -> attributes.copy(italic = false)
                24 -> attributes.copy(underline = false)
                25 -> attributes.copy(blink = false)
                27 -> attributes.copy(inverse = false)
                28 -> attributes.copy(hidden = false)
                29 -> attributes.copy(strikethrough = false)
                in 30..37 -> attributes.copy(foreground = code - 30, foregroundRgb = CharAttributes.NO_RGB)
                39 -> attributes.copy(foreground = CharAttributes.DEFAULT, foregroundRgb = CharAttributes.NO_RGB)
                in 40..47 -> attributes.copy(background = code - 40, backgroundRgb = CharAttributes.NO_RGB)
                49 -> attributes.copy(background = CharAttributes.DEFAULT, backgroundRgb = CharAttributes.NO_RGB)
                in 90..97 -> attributes.copy(foreground = code - 90 + 8, foregroundRgb = CharAttributes.NO_RGB)
                in 100..107 -> attributes.copy(background = code - 100 + 8, backgroundRgb = CharAttributes.NO_RGB)
                38, 48 -> {
                    val (newAttrs, consumed) = parseExtendedColor(params, i, foreground = code == 38)
                    // The extended colour consumes its sub-parameters and i++ then steps past the
                    // last one. Example: 38;5;208 advances i by 3 in total, and 38;2;255;128;0
                    // advances it by 5.
                    i += consumed
                    newAttrs
                }
                else -> attributes
            }
            i++
        }
    }

    /** Parses `38;5;N`/`48;5;N` (256-color) and `38;2;r;g;b`/`48;2;...` (truecolor). */
    private fun parseExtendedColor(params: List<Int>, startIndex: Int, foreground: Boolean): Pair<CharAttributes, Int> {
        // Without a mode parameter nothing extra is consumed, and the 38 or 48 has no effect.
        val mode = params.getOrNull(startIndex + 1) ?: return attributes to 0
        return when (mode) {
            5 -> {
                val palette = params.getOrNull(startIndex + 2) ?: 0
                val updated = if (foreground) {
                    attributes.copy(foreground = palette, foregroundRgb = CharAttributes.NO_RGB)
                } else {
                    attributes.copy(background = palette, backgroundRgb = CharAttributes.NO_RGB)
                }
                updated to 2
            }
            2 -> {
                val r = params.getOrNull(startIndex + 2) ?: 0
                val g = params.getOrNull(startIndex + 3) ?: 0
                val b = params.getOrNull(startIndex + 4) ?: 0
                // Each component is masked to 8 bits, so 255;128;0 packs to 0xFF8000 and a
                // component of 300 becomes 44.
                val rgb = ((r and 0xFF) shl 16) or ((g and 0xFF) shl 8) or (b and 0xFF)
                val updated = if (foreground) {
                    attributes.copy(foreground = CharAttributes.DEFAULT, foregroundRgb = rgb)
                } else {
                    attributes.copy(background = CharAttributes.DEFAULT, backgroundRgb = rgb)
                }
                updated to 4
            }
            else -> attributes to 0
        }
    }

    // --- OSC ----------------------------------------------------------------

    private fun dispatchOsc() {
        val payload = stringBuffer.toString()
        val separator = payload.indexOf(';')
        // A payload with no ';' or an empty command number is ignored.
        if (separator <= 0) return
        val command = payload.substring(0, separator)
        val body = payload.substring(separator + 1)
        when (command) {
            "0", "1", "2" -> title = body
            else -> Unit // Hyperlinks, notifications, etc., deliberately dropped.
        }
    }

    // --- Cursor save/restore ------------------------------------------------

    private fun saveCursor() {
        savedCursor = cursor.copy()
    }

    private fun restoreCursor() {
        // Restoring without a prior save only clears wrapPending. savedCursor is shared by both
        // screens and holds no attributes.
        savedCursor?.let { cursor = it.copy() }
        wrapPending = false
    }

    // --- Resize -------------------------------------------------------------

    @Synchronized
    public fun resize(newColumns: Int, newRows: Int) {
        val cols = newColumns.coerceAtLeast(1)
        val rowsCount = newRows.coerceAtLeast(1)
        // An unchanged size returns early, so no rows are trimmed or evicted.
        if (cols == columns && rowsCount == rows) return

        for (line in screen) line.resize(cols)
        for (line in scrollback) line.resize(cols)

        // Blank rows below the cursor are dropped first. Example: shrinking from 24 to 20 rows
        // with the cursor on row 10 and rows 11-23 blank drops four rows and sends nothing to
        // scrollback.
        while (screen.size > rowsCount) {
            // Prefer trimming trailing blank rows below the cursor, preserving
            // content above the cursor; only demote real non-blank rows into
            // scrollback when there is nothing else left to discard.
            val lastRow = screen.size - 1
            if (screen[lastRow].asText().isBlank() && lastRow > cursor.row) {
                screen.removeAt(lastRow)
            } else {
                val evicted = screen.removeFirst()
                if (!alternateScreen) {
                    scrollback.addLast(evicted)
                    while (scrollback.size > scrollbackLimit) scrollback.removeFirst()
                }
                // The cursor moves up with the content when the top row is evicted.
                cursor.row = (cursor.row - 1).coerceAtLeast(0)
            }
        }
        // Growing adds blank rows at the bottom and never pulls rows back out of scrollback.
        while (screen.size < rowsCount) screen.addLast(TerminalLine(cols))
        // The main grid kept behind the alternate screen takes the new size too, or leaving the
        // alternate screen would bring back rows of the old size.
        savedScreen?.let { main ->
            for (line in main) line.resize(cols)
            while (main.size > rowsCount) scrollback.addLast(main.removeFirst())
            while (scrollback.size > scrollbackLimit) scrollback.removeFirst()
            while (main.size < rowsCount) main.addLast(TerminalLine(cols))
        }

        columns = cols
        rows = rowsCount
        scrollTop = 0
        scrollBottom = rows - 1
        cursor.row = cursor.row.coerceIn(0, rows - 1)
        cursor.column = cursor.column.coerceIn(0, columns - 1)
        for (saved in listOfNotNull(savedCursor, savedMainCursor)) {
            saved.row = saved.row.coerceIn(0, rows - 1)
            saved.column = saved.column.coerceIn(0, columns - 1)
        }
        wrapPending = false
    }

    /**
     * Scrollback is cleared too. Size, title and bracketedPaste are left as they are.
     */
    public fun reset() {
        screen = ArrayDeque()
        scrollback.clear()
        repeat(rows) { screen.addLast(TerminalLine(columns)) }
        cursor = Cursor(0, 0)
        attributes = CharAttributes.PLAIN
        scrollTop = 0
        scrollBottom = rows - 1
        cursorVisible = true
        alternateScreen = false
        savedScreen = null
        savedCursor = null
        savedMainCursor = null
        wrapPending = false
        resetParser()
    }

    // --- Snapshot -----------------------------------------------------------

    /**
     * Produces an immutable snapshot of the visible screen plus up to
     * [scrollbackRows] rows of scrollback history, oldest first. The cursor
     * row is translated into the snapshot's own coordinates (scrollback rows
     * start at `0`).
     */
    @Synchronized
    public fun snapshot(scrollbackRows: Int = 0): TerminalScreen {
        val history = if (scrollbackRows <= 0) {
            emptyList()
        } else {
            scrollback.toList().takeLast(scrollbackRows)
        }
        val visible = screen.toList()
        // Scrollback rows come first, so the cursor row is offset by history.size. Example:
        // requesting 100 rows with 30 available and the cursor on row 5 gives cursorRow 35.
        val allRows = (history + visible).map(TerminalLine::toRow)
        return TerminalScreen(
            rows = allRows,
            cursorRow = history.size + cursor.row,
            cursorColumn = cursor.column,
            cursorVisible = cursorVisible,
            columns = columns,
            title = title,
        )
    }

    /** Plain-text rendering of only the current visible screen (no scrollback). */
    public fun visibleText(): String = screen.joinToString("\n") { it.asText() }

    /** Last [lines] rows of the visible screen as plain text. */
    @Synchronized
    public fun tailText(lines: Int): String {
        // A count larger than rows returns the whole screen; a negative count makes takeLast
        // throw.
        return screen.toList().takeLast(lines).joinToString("\n") { it.asText() }
    }
}

/** Attributes to fill erased cells with, or null for the default plain style. */
private fun CharAttributes.orNull(): CharAttributes? = if (isPlain()) null else this

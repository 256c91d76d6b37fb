package pro.zalvidor.claudectl.terminal

import java.util.concurrent.atomic.AtomicLong

/**
 * One mutable row of the emulator's grid: a character and its attributes per column. A blank cell
 * is a space; null attributes mean the plain style. The [id] stays with the line as it scrolls into
 * history, so the UI can key rows by it.
 */
internal class TerminalLine(columns: Int) {
    private val id = nextId.incrementAndGet()
    private var chars = CharArray(columns) { ' ' }
    private var attrs = arrayOfNulls<CharAttributes>(columns)

    fun put(column: Int, ch: Char, attributes: CharAttributes) {
        chars[column] = ch
        attrs[column] = attributes.takeUnless { it.isPlain() }
    }

    /** Blanks columns [from] until [to] (capped at the width) with [attributes]. */
    fun clear(from: Int = 0, to: Int = chars.size, attributes: CharAttributes? = null) {
        for (column in from.coerceAtLeast(0) until to.coerceAtMost(chars.size)) {
            chars[column] = ' '
            attrs[column] = attributes
        }
    }

    /** Removes [count] cells at [at]; the cells after it move left and blanks fill the end. */
    fun deleteChars(at: Int, count: Int, attributes: CharAttributes?) {
        val n = count.coerceAtMost(chars.size - at)
        chars.copyInto(chars, at, at + n)
        attrs.copyInto(attrs, at, at + n)
        clear(chars.size - n, chars.size, attributes)
    }

    /** Inserts [count] blank cells at [at]; the cells after it move right and fall off the end. */
    fun insertChars(at: Int, count: Int, attributes: CharAttributes?) {
        val n = count.coerceAtMost(chars.size - at)
        chars.copyInto(chars, at + n, at, chars.size - n)
        attrs.copyInto(attrs, at + n, at, chars.size - n)
        clear(at, at + n, attributes)
    }

    /** Cuts or pads the line to [columns] cells. */
    fun resize(columns: Int) {
        val old = chars.size
        chars = chars.copyOf(columns)
        attrs = attrs.copyOf(columns)
        clear(old, columns)
    }

    /** The characters without the trailing blanks. */
    fun asText(): String = String(chars).trimEnd(' ')

    /** Runs of equal attributes; trailing plain blanks are dropped, so a blank line has none. */
    fun toRow(): TerminalRow {
        var end = chars.size
        while (end > 0 && chars[end - 1] == ' ' && attrs[end - 1] == null) end--
        val spans = ArrayList<TerminalRow.Span>()
        var start = 0
        while (start < end) {
            var stop = start + 1
            while (stop < end && attrs[stop] == attrs[start]) stop++
            spans += TerminalRow.Span(String(chars, start, stop - start), attrs[start] ?: CharAttributes.PLAIN)
            start = stop
        }
        return TerminalRow(id, spans)
    }

    private companion object {
        val nextId = AtomicLong()
    }
}

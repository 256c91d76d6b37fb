package pro.zalvidor.claudectl.agent

import kotlin.math.abs
import pro.zalvidor.claudectl.terminal.TerminalKeys

/**
 * Reads a numbered selector off the rendered screen text and works out which keystrokes
 * move the cursor onto a given option and confirm it.
 */
public object OptionListParser {
    // An option line: an optional cursor mark (`❯`, `>` or `*`), a one- or two-digit index
    // followed by `.` or `)`, and the label. A non-empty mark means the option is highlighted.
    private val OPTION = Regex("""^([❯>*]?)\s*(\d{1,2})[.)]\s+(\S.*?)$""")

    // Box-drawing characters that frame the prompt. They are stripped from the end of a line
    // and, once past leading whitespace, from its start.
    private val BORDER = "│┃|╎┆║".toCharArray()

    // A scroll marker (`↑` or `↓`) standing where a line's leading whitespace was.
    private val SCROLL_MARKER = Regex("""^([↑↓])(\s)""")

    // Label fragments that mark an approval as granting more than the single call.
    private val WIDENING = listOf("don't ask again", "dont ask again", "allow all", "this session", "always")

    // Label fragments that mark a rejection as ending Claude.
    private val QUITTING = listOf("exit", "quit")

    /** Lines taken from the end of the screen text. */
    public const val SEARCH_DEPTH: Int = 64

    private fun stripBorders(line: String): String {
        // Trailing whitespace and borders go; a leading border goes only when it is the first
        // character past the indentation, which is kept.
        var text = line.trimEnd().trimEnd(*BORDER).trimEnd()
        val start = text.indexOfFirst { !it.isWhitespace() }
        // Only one border character is removed, and the indentation before it is dropped with it.
        if (start >= 0 && text[start] in BORDER) text = text.substring(start + 1)
        return text
    }

    private fun stripScrollMarker(line: String): String {
        // The marker becomes a space, so the line keeps its indentation.
        val stripped = SCROLL_MARKER.replace(line.trimStart()) { " " + it.groupValues[2] }
        // The original indentation is put back because joinWrapped compares indents to find
        // continuation lines.
        return " ".repeat(line.length - line.trimStart().length) + stripped
    }

    /** Options must sit within this many lines of the end of the text. */
    private const val TAIL_DISTANCE: Int = 16
    private const val MIN_OPTIONS: Int = 2
    private const val MAX_OPTIONS: Int = 12

    // A wrapped option continues on lines indented deeper than the option line itself; those
    // are folded into the option's label. Every line comes out trimmed.
    private fun joinWrapped(raw: List<String>): List<String> {
        val out = ArrayList<String>(raw.size)
        var anchorIndent = -1
        for (line in raw) {
            val text = line.trim()
            val indent = line.length - line.trimStart().length
            if (OPTION.matches(text)) {
                out.add(text)
                anchorIndent = indent
                continue
            }
            if (anchorIndent >= 0 && text.isNotEmpty() && indent > anchorIndent) {
                // A non-negative anchor means the last entry in the output is the option or its
                // already-joined label, so the wrapped text is appended to it.
                out.add(out.removeAt(out.size - 1) + " " + text)
                continue
            }
            out.add(text)
            // A blank or shallower line ends the wrap, so later indented text is not folded into
            // the option.
            anchorIndent = -1
        }
        return out
    }

    /**
     * The options of the last numbered selector near the end of the screen, or an empty list
     * when none can be read reliably.
     */
    public fun parse(screenText: String): List<TerminalOption> {
        val lines = ArrayList<String>()
        for (line in screenText.lines().takeLast(SEARCH_DEPTH)) {
            stripBorders(line).let { lines.add(it) }
        }

        // A scroll marker means the list may be scrolled, so it need not start at `1`.
        val windowed = lines.any { SCROLL_MARKER.containsMatchIn(it.trimStart()) }
        val joined = joinWrapped(lines.map { stripScrollMarker(it) })

        // Find the last option line, then read the consecutive options upwards from it, and
        // degrade to empty when anything is off.
        val lastOptionAt = joined.indexOfLast { OPTION.matches(it.trim()) }
        if (lastOptionAt < 0) return emptyList()
        // If the last option sits more than 16 lines above the end, it is not taken as the current
        // prompt.
        if (joined.size - 1 - lastOptionAt > TAIL_DISTANCE) return emptyList()

        val options = ArrayDeque<TerminalOption>()
        var expected = -1
        for (i in lastOptionAt downTo 0) {
            val m = OPTION.matchEntire(joined[i].trim()) ?: break
            val number = m.groupValues[2].toIntOrNull() ?: break
            // Options must count down by exactly one, so a numbered line above the list ends the
            // read.
            if (expected != -1 && number != expected) break // an unrelated numbered line
            options.addFirst(
                TerminalOption(
                    number = number, label = m.groupValues[3].trim(), selected = m.groupValues[1].isNotEmpty()
                )
            )
            // Option `1` is the top of the list, so a list further up the screen is not merged
            // into it.
            if (number == 1) break
            expected = number - 1
        }

        val found: List<TerminalOption> = options.toList()
        // A single numbered line is not treated as a selector.
        if (found.size < MIN_OPTIONS) return emptyList()
        if (found.size > MAX_OPTIONS) return emptyList()
        // A list that does not start at `1` is accepted only when a scroll marker was seen.
        if (found.first().number != 1 && !windowed) return emptyList()

        return found
    }

    /**
     * Arrow presses from the highlighted option to [target], then Enter. With no highlighted
     * option, the target's digit is typed instead when it is a single digit.
     */
    public fun keysFor(options: List<TerminalOption>, target: TerminalOption): List<ByteArray> {
        val from = options.indexOfFirst { it.selected }
        // The target is matched by number, so an option from a different parse still resolves to
        // its place in this list.
        val to = options.indexOfFirst { it.number == target.number }
        if (to < 0) return emptyList()

        if (from < 0) {
            // A two-digit number cannot be sent as one keystroke, so no keys are returned for it.
            return if (target.number in 1..9) listOf(digit(target.number)) else emptyList()
        }

        val down = to - from
        val press = if (down >= 0) TerminalKeys.ARROW_DOWN else TerminalKeys.ARROW_UP
        // The offset is counted in list positions, not option numbers. From the first option to
        // the third gives two Down presses and then Enter; an offset of zero sends only Enter.
        return List(abs(down)) { press } + TerminalKeys.ENTER
    }

    /**
     * Adding 0x30 turns the value into its ASCII digit, so 3 becomes 0x33, the byte for `3`.
     * Callers pass only 1 to 9.
     */
    private fun digit(number: Int): ByteArray = byteArrayOf((number + 0x30).toByte())

    /**
     * The keystrokes that answer the selector on [screenText]. When no fitting option can be
     * read, an approval types `1` and a rejection presses Escape.
     */
    public fun answerKeys(screenText: String, allow: Boolean): List<ByteArray> {
        val options = parse(screenText)
        val target = if (allow) approval(options) else rejection(options)
        if (target != null) return keysFor(options, target)
        // With nothing readable, `1` is typed on the chance that the first option approves.
        if (allow) return listOf(digit(1))
        return listOf(TerminalKeys.ESCAPE)
    }

    /**
     * The first `Yes` that does not widen the permission, or else the first `Yes` at all.
     */
    public fun approval(options: List<TerminalOption>): TerminalOption? =
        options.firstOrNull { it.isAffirmative() && !it.widensPermission } ?: options.firstOrNull { it.isAffirmative() }

    /**
     * The first `No` that does not quit Claude.
     */
    public fun rejection(options: List<TerminalOption>): TerminalOption? =
        options.firstOrNull { it.isNegative() && !it.quitsClaude }

    private fun TerminalOption.isAffirmative(): Boolean = label.startsWith("yes", ignoreCase = true)

    private fun TerminalOption.isNegative(): Boolean = label.startsWith("no", ignoreCase = true)

    private val TerminalOption.widensPermission: Boolean
        get() = WIDENING.any { label.contains(it, ignoreCase = true) }

    private val TerminalOption.quitsClaude: Boolean
        get() = QUITTING.any { label.contains(it, ignoreCase = true) }
}

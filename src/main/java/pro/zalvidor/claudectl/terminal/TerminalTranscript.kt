package pro.zalvidor.claudectl.terminal

/** Plain text of a terminal screen, for the clipboard. */
object TerminalTranscript {
    /** The rows' text, one line each, without trailing blanks or blank lines at either end. */
    fun plainText(rows: List<TerminalRow>): String =
        rows.map { row -> row.spans.joinToString("") { it.text }.trimEnd() }
            .dropWhile { it.isEmpty() }
            .dropLastWhile { it.isEmpty() }
            .joinToString("\n")

    /** How many lines [text] holds; none when it is empty. */
    fun lineCount(text: String): Int = if (text.isEmpty()) 0 else text.count { it == '\n' } + 1
}

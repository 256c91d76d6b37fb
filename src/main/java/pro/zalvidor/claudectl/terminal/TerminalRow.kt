package pro.zalvidor.claudectl.terminal

/**
 * One row of a [TerminalScreen]: runs of text that share attributes, none for a blank row. The
 * [id] is unique within a snapshot and stays with the row's line as it scrolls.
 */
data class TerminalRow(val id: Long, val spans: List<Span>) {
    /** A run of [text] drawn with [attributes]. */
    data class Span(val text: String, val attributes: CharAttributes)
}

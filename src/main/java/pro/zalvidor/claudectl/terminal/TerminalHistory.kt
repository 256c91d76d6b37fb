/*
 * Pulls the history above a terminal pane out of captured text: it drops the pane's visible rows
 * and any trailing blank lines, then keeps only the newest lines.
 */
package pro.zalvidor.claudectl.terminal

object TerminalHistory {
    // Returns the captured lines above the visible pane, keeping at most [limit] of the latest ones.
    fun beforeScreen(
        captured: String,
        paneHeight: Int,
        limit: Int,
        truncationNotice: String? = null,
    ): String {
        if (captured.isBlank()) return ""
        val lines = captured.split('\n').map { it.trimEnd('\r') }
        // A trailing newline splits into an empty last element, which would otherwise count as a
        // visible row.
        val complete = if (lines.lastOrNull()?.isEmpty() == true) lines.dropLast(1) else lines
        val beforeVisible = complete.dropLast(paneHeight.coerceAtLeast(0))
        val lastMeaningful = beforeVisible.indexOfLast { it.isNotBlank() }
        // If every line above the pane is blank, there is no history to return.
        if (lastMeaningful < 0) return ""

        val meaningful = beforeVisible.take(lastMeaningful + 1)
        val lineLimit = limit.coerceAtLeast(1)
        val retained = if (meaningful.size > lineLimit) meaningful.takeLast(lineLimit) else meaningful
        // Example: with 10 meaningful lines and a limit of 3, the last 3 are kept and the notice,
        // if one is given, goes first.
        val header = if (retained.size < meaningful.size && !truncationNotice.isNullOrBlank()) {
            listOf(truncationNotice)
        } else {
            emptyList()
        }
        // Lines are joined with CRLF, and CRLF also follows the last line.
        return (header + retained).joinToString(separator = "\r\n", postfix = "\r\n")
    }
}

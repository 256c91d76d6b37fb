package pro.zalvidor.claudectl.terminal

/**
 * An immutable snapshot of an emulator: scrollback rows first, then the visible grid, with the
 * cursor in the snapshot's own row numbers.
 */
data class TerminalScreen(
    val rows: List<TerminalRow>,
    val cursorRow: Int,
    val cursorColumn: Int,
    val cursorVisible: Boolean,
    val columns: Int,
    val title: String?,
) {
    companion object {
        /** The screen before any output arrived. */
        val empty = TerminalScreen(emptyList(), 0, 0, true, 0, null)
    }
}

/*
 * Holds the bytes a client sends to a terminal for keys and typed or pasted text. Named keys are
 * fixed arrays, and QuickKey pairs a short label with one of these arrays. control() maps a
 * character to its Ctrl code, and submission() builds the writes that send a line followed by
 * Enter.
 */
package pro.zalvidor.claudectl.terminal

object TerminalKeys {
    const val SUBMIT_DELAY_MILLIS = 40L

    val ESCAPE = byteArrayOf(0x1b)
    val TAB = byteArrayOf(0x09)
    /**
     * CSI Z is the back-tab sequence that terminals send for Shift+Tab.
     */
    val SHIFT_TAB = "\u001b[Z".toByteArray(Charsets.US_ASCII)
    /**
     * Enter sends a carriage return, not a line feed.
     */
    val ENTER = byteArrayOf(0x0d)
    /**
     * Backspace sends DEL (0x7F), not BS (0x08).
     */
    val BACKSPACE = byteArrayOf(0x7f)
    val ARROW_UP = "\u001b[A".toByteArray(Charsets.US_ASCII)
    val ARROW_DOWN = "\u001b[B".toByteArray(Charsets.US_ASCII)
    val ARROW_RIGHT = "\u001b[C".toByteArray(Charsets.US_ASCII)
    val ARROW_LEFT = "\u001b[D".toByteArray(Charsets.US_ASCII)
    val HOME = "\u001b[H".toByteArray(Charsets.US_ASCII)
    val END = "\u001b[F".toByteArray(Charsets.US_ASCII)
    val PAGE_UP = "\u001b[5~".toByteArray(Charsets.US_ASCII)
    val PAGE_DOWN = "\u001b[6~".toByteArray(Charsets.US_ASCII)
    val DELETE = "\u001b[3~".toByteArray(Charsets.US_ASCII)
    val CTRL_C = byteArrayOf(0x03)
    val CTRL_D = byteArrayOf(0x04)
    val CTRL_L = byteArrayOf(0x0c)
    val CTRL_U = byteArrayOf(0x15)
    private val PASTE_START = "\u001b[200~".toByteArray(Charsets.US_ASCII)
    private val PASTE_END = "\u001b[201~".toByteArray(Charsets.US_ASCII)

    enum class QuickKey(val label: String, val bytes: ByteArray) {
        ESC("esc", ESCAPE),
        TAB_KEY("tab", TAB),
        SHIFT_TAB_KEY("⇧tab", SHIFT_TAB),
        CTRL_C_KEY("^C", CTRL_C),
        UP("↑", ARROW_UP),
        DOWN("↓", ARROW_DOWN),
        SLASH("/", byteArrayOf(47)),
        AT("@", byteArrayOf(64)),
    }

    fun control(letter: Char): ByteArray? {
        val upper = letter.uppercaseChar()
        // Letters map to 1 through 26. For example, 'c' becomes 'C', and 0x43 - 0x41 + 1 = 3 gives
        // Ctrl-C. The listed symbols give the remaining C0 codes, '?' gives DEL, and any other
        // character returns null.
        return when (upper) {
            in 'A'..'Z' -> byteArrayOf((upper.code - 'A'.code + 1).toByte())
            '[' -> ESCAPE
            '\\' -> byteArrayOf(0x1c)
            ']' -> byteArrayOf(0x1d)
            '^' -> byteArrayOf(0x1e)
            '_' -> byteArrayOf(0x1f)
            '?' -> byteArrayOf(0x7f)
            ' ' -> byteArrayOf(0x00)
            else -> null
        }
    }

    // With bracketed paste the text is wrapped in the paste start and end markers.
    fun text(value: String, bracketedPaste: Boolean): ByteArray {
        // toByteArray() with no charset argument encodes the text as UTF-8.
        val body = value.toByteArray()
        // The markers let the receiving program treat the body as pasted text, not as typed keys.
        return if (bracketedPaste) PASTE_START + body + PASTE_END else body
    }

    /**
     * Blank input sends only Enter. Otherwise the text and Enter are returned as two separate byte
     * arrays.
     */
    fun submission(value: String, bracketedPaste: Boolean): List<ByteArray> =
        if (value.isBlank()) listOf(ENTER) else listOf(text(value, bracketedPaste), ENTER)
}

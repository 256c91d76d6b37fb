package pro.zalvidor.claudectl.screen

/**
 * X11 keysym constants for the special keys an on-screen keyboard sends, plus text→keysym
 * mapping for committed Unicode. RFB KeyEvent takes a keysym, not a Unicode scalar, but for
 * printable ASCII and Latin-1 the keysym *is* the code point; beyond that X11 defines
 * `0x01000000 + codepoint`. Control characters other than the ones with dedicated keys, and
 * the C1 range, are dropped.
 */
object Keysyms {
    const val BACKSPACE = 0xFF08
    const val TAB = 0xFF09
    const val RETURN = 0xFF0D
    const val ESCAPE = 0xFF1B
    const val HOME = 0xFF50
    const val LEFT = 0xFF51
    const val UP = 0xFF52
    const val RIGHT = 0xFF53
    const val DOWN = 0xFF54
    const val PAGE_UP = 0xFF55
    const val PAGE_DOWN = 0xFF56
    const val END = 0xFF57
    const val INSERT = 0xFF63
    const val F1 = 0xFFBE
    /**
     * This is the Delete key's keysym; the DEL code point 0x7F is dropped by forCodePoint and
     * never maps here.
     */
    const val DELETE = 0xFFFF

    const val SHIFT = 0xFFE1       // Shift_L
    const val CONTROL = 0xFFE3     // Control_L
    const val ALT = 0xFFE9         // Alt_L
    const val SUPER = 0xFFEB       // Super_L

    /** Keysym of the fN function key, [n] in 1..12. */
    fun function(n: Int): Int {
        require(n in 1..12) { "F$n" }
        // F1..F12 are consecutive keysyms, e.g. function(12) = 0xFFBE + 11 = 0xFFC9.
        return F1 + (n - 1)
    }

    /**
     * Keysym for one code point, null to drop it. Newline/CR → Return, tab → Tab,
     * backspace → BackSpace; DEL and other control codes are dropped.
     */
    fun forCodePoint(codePoint: Int): Int? = when {
        codePoint == '\n'.code || codePoint == '\r'.code -> RETURN
        codePoint == '\t'.code -> TAB
        codePoint == '\b'.code -> BACKSPACE
        // This must come after the newline, tab and backspace cases, which are also below 0x20.
        codePoint < 0x20 || codePoint == 0x7F -> null
        // 'é' (0xE9) maps to 0xE9. Code points beyond Latin-1 fall to the else branch, e.g. U+20AC
        // → 0x010020AC.
        codePoint in 0x20..0x7E || codePoint in 0xA0..0xFF -> codePoint  // keysyms there = code point
        codePoint in 0x80..0x9F -> null  // C1 range, no keysym
        else -> 0x01000000 or codePoint  // X11 Unicode-keysym range
    }

    /** Keysyms for a committed text run. */
    fun forText(text: String): List<Int> = buildList(text.length) {
        // The length is only a capacity hint, since dropped characters make the list shorter.
        var i = 0
        while (i < text.length) {
            // codePointAt joins a surrogate pair into one code point, so one emoji yields one
            // keysym and i advances by 2.
            val cp = text.codePointAt(i)
            forCodePoint(cp)?.let(::add)
            i += Character.charCount(cp)
        }
    }
}

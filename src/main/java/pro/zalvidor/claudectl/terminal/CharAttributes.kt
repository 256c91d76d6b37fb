/*
 * Immutable style of one terminal cell, with colors and text flags; -1 marks a default color or an
 * unset RGB value.
 */
package pro.zalvidor.claudectl.terminal

data class CharAttributes(
    val foreground: Int = DEFAULT,
    val background: Int = DEFAULT,
    val foregroundRgb: Int = NO_RGB,
    val backgroundRgb: Int = NO_RGB,
    val bold: Boolean = false,
    val dim: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val blink: Boolean = false,
    val inverse: Boolean = false,
    val hidden: Boolean = false,
    val strikethrough: Boolean = false,
) {
    /**
     * Uses data-class equality, so a change to any field from its default makes this false.
     */
    fun isPlain(): Boolean = this == PLAIN

    companion object {
        const val DEFAULT = -1
        const val NO_RGB = -1
        val PLAIN = CharAttributes()
    }
}

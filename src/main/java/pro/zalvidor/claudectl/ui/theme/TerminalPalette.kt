package pro.zalvidor.claudectl.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * ANSI palette + default fg/bg/cursor for the embedded claude terminal.
 */
class TerminalPalette private constructor(
    val foreground: Color,
    val background: Color,
    val cursor: Color,
    // indices 0-15, see [color]
    private val ansi: List<Color>,
) {
    /**
     * Maps an ANSI color index to a Compose [Color]: 0–15 are the named colors,
     * 16–231 the xterm 6×6×6 color cube, 232–255 the greyscale ramp. Any other
     * index falls back to [foreground].
     */
    fun color(index: Int): Color =
        when {
            index < 0 -> foreground
            // Both palettes hold exactly 16 entries here; a shorter list would throw for a valid
            // index.
            index < 16 -> ansi[index]
            index < 232 -> cubeColor(index)
            index < 256 -> greyColor(index)
            else -> foreground
        }

    private fun cubeColor(index: Int): Color {
        // n is read as three base-6 digits: index 196 → n=180 → r=STEPS[5]=1, g=STEPS[0]=0,
        // b=STEPS[0]=0, pure red.
        val n = index - 16
        val r = STEPS[n / 36]
        val g = STEPS[(n / 6) % 6]
        val b = STEPS[n % 6]
        return Color(red = r, green = g, blue = b)
    }

    private fun greyColor(index: Int): Color {
        // There are 24 levels from 8 to 238 in steps of 10: index 232 → 8/255, index 255 →
        // 238/255.
        val level = ((index - 232) * 10 + 8) / 255f
        return Color(level, level, level)
    }

    /**
     * Only Dark and Light exist, since the constructor is private.
     */
    companion object {
        // xterm 6-step cube ramp: 0, 95, 135, 175, 215, 255 as fractions of 255.
        private val STEPS = floatArrayOf(0f, 95f / 255f, 135f / 255f, 175f / 255f, 215f / 255f, 1f)

        /**
         * Only indices 0–15 differ between palettes; the cube and grey ramp from 16 to 255 are the
         * same for both.
         */
        val Dark =
            TerminalPalette(
                foreground = Nocturne.Text,
                background = Nocturne.Bg,
                cursor = Nocturne.Accent,
                ansi =
                    listOf(
                        Nocturne.Neutral700, // 0 black
                        Color(0xFFE16660), // 1 red
                        Color(0xFF7FCF9A), // 2 green
                        Color(0xFFE0C368), // 3 yellow
                        Nocturne.Accent400, // 4 blue
                        Color(0xFFC792EA), // 5 magenta
                        Color(0xFF6FD3D8), // 6 cyan
                        Nocturne.Neutral300, // 7 white
                        Nocturne.Neutral600, // 8 bright black
                        Color(0xFFF08A84), // 9 bright red
                        Color(0xFF9BE0B2), // 10 bright green
                        Color(0xFFF0D68C), // 11 bright yellow
                        Nocturne.Accent300, // 12 bright blue
                        Color(0xFFDDB2F5), // 13 bright magenta
                        Color(0xFF95E4E8), // 14 bright cyan
                        Nocturne.Neutral100, // 15 bright white
                    ),
            )

        /**
         * "White" (7) and "bright white" (15) are dark here, and 15 equals the foreground color.
         */
        val Light =
            TerminalPalette(
                foreground = NocturneLight.Text,
                background = Color(0xFFFDFDFF),
                cursor = NocturneLight.Accent,
                ansi =
                    listOf(
                        Color(0xFF2A2C38), // 0 black
                        Color(0xFFB3352F), // 1 red
                        Color(0xFF2E7D4F), // 2 green
                        Color(0xFF8A6A15), // 3 yellow
                        Color(0xFF4A3F86), // 4 blue
                        Color(0xFF8B3FA8), // 5 magenta
                        Color(0xFF1F7076), // 6 cyan
                        Color(0xFF6B6F80), // 7 white
                        Color(0xFF4A4D5C), // 8 bright black
                        Color(0xFF8F2A25), // 9 bright red
                        Color(0xFF215F3C), // 10 bright green
                        Color(0xFF6B520F), // 11 bright yellow
                        Color(0xFF37306A), // 12 bright blue
                        Color(0xFF6E3086), // 13 bright magenta
                        Color(0xFF17565B), // 14 bright cyan
                        Color(0xFF1B1D28), // 15 bright white
                    ),
            )
    }
}

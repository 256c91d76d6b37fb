package pro.zalvidor.claudectl.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Extra semantic colors, plus the palette used by the embedded terminal.
 */
data class ExtendedColors(
    val danger: Color,
    val dangerDim: Color,
    val muted: Color,
    val faint: Color,
    val accentSoft: Color,
    val terminal: TerminalPalette,
)

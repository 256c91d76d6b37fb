package pro.zalvidor.claudectl.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * NocturneLight palette — the light counterpart of [Nocturne].
 */
object NocturneLight {
    val Bg = Color(0xFFF7F8FC)
    val Surface = Color(0xFFFFFFFF)
    val Text = Color(0xFF1B1D28)
    val Accent = Color(0xFF5D5294)

    /** Subtle divider, derived from the light-mode [Text] color. */
    val Divider: Color = Text.copy(alpha = 0.14f)

    /**
     * Danger has the same value as the light terminal's ANSI red (index 1).
     */
    val Danger = Color(0xFFB3352F)
    val DangerDim = Color(0xFFE9B6B3)

    val SurfaceVariant = Color(0xFFECEDF5)
    val OnSurfaceVariant = Color(0xFF4A4D5C)
}

/*
 * Holds the dark theme's colors as fixed ARGB values: base background, surface, text and accents,
 * then the neutral and accent ramps, then the danger tones. TerminalPalette.Dark takes its
 * foreground, background and cursor from Text, Bg and Accent here.
 */
package pro.zalvidor.claudectl.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Nocturne (dark) palette constants.
 */
object Nocturne {
    val Bg = Color(0xFF161826)
    val Surface = Color(0xFF232532)
    val Text = Color(0xFFE9E9ED)
    val Accent = Color(0xFF9184D9)
    val Accent2 = Color(0xFFA7A1DB)

    /**
     * Each ramp gets darker as its number rises. The terminal's grey ANSI slots use Neutral100,
     * 300, 600 and 700.
     */
    val Neutral100 = Color(0xFFF3F5FE)
    val Neutral200 = Color(0xFFE4E7F5)
    val Neutral300 = Color(0xFFCFD3E5)
    val Neutral400 = Color(0xFFB2B6CA)
    val Neutral500 = Color(0xFF9397AB)
    val Neutral600 = Color(0xFF75798C)
    val Neutral700 = Color(0xFF595D6C)
    val Neutral800 = Color(0xFF3F424D)
    val Neutral900 = Color(0xFF292B31)

    val Accent100 = Color(0xFFF5F4FF)
    val Accent200 = Color(0xFFE7E5FE)
    val Accent300 = Color(0xFFD2CEFD)
    val Accent400 = Color(0xFFB5ABFC)
    val Accent500 = Color(0xFF968AE0)
    val Accent600 = Color(0xFF796CBF)
    val Accent700 = Color(0xFF5D5294)
    val Accent800 = Color(0xFF423A6A)
    val Accent900 = Color(0xFF2B2741)

    // Semantic colors.
    val Danger = Color(0xFFE16660)
    val DangerDim = Color(0xFF773733)

    /** Subtle divider / row separator. */
    val Divider: Color = Text.copy(alpha = 0.16f)
}

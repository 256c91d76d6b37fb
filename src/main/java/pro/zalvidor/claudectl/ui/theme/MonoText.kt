package pro.zalvidor.claudectl.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/** The app has no font of its own: mono text uses the platform's monospace face. */
val monoFontFamily: FontFamily = FontFamily.Monospace

/**
 * Line height stays near 1.4–1.46 times the font size, e.g. 12sp → 17sp; keep that ratio for new
 * sizes.
 */
@Suppress("ktlint:standard:property-naming")
object MonoText {
    /** Compact mono. */
    val small =
        TextStyle(
            fontFamily = monoFontFamily,
            fontSize = 10.5.sp,
            lineHeight = 15.sp,
        )

    /** Default mono. */
    val medium =
        TextStyle(
            fontFamily = monoFontFamily,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )

    /** Larger mono. */
    val large =
        TextStyle(
            fontFamily = monoFontFamily,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
}

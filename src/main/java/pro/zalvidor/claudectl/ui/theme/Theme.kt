/*
 * Resolves a light or dark look from a ThemeMode, then picks a Material color scheme: the device's
 * dynamic colors when requested and supported, or else the fixed Nocturne schemes. It also builds
 * a matching ExtendedColors set and tints the system bar icons to match. The resolved colors are
 * handed down through LocalExtendedColors and MaterialTheme, and extendedColors reads them back.
 */
package pro.zalvidor.claudectl.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * The fallback for reads made outside ClaudeCtlTheme. Its muted, faint and accentSoft are solid
 * palette shades, unlike the alpha-derived values ClaudeCtlTheme provides.
 */
val LocalExtendedColors = staticCompositionLocalOf {
    ExtendedColors(
        danger = Nocturne.Danger,
        dangerDim = Nocturne.DangerDim,
        muted = Nocturne.Neutral500,
        faint = Nocturne.Neutral600,
        accentSoft = Nocturne.Accent900,
        terminal = TerminalPalette.Dark,
    )
}

/**
 * Used only when dynamic color is off or the SDK is older than S.
 */
private val DarkScheme: ColorScheme = darkColorScheme(
    primary = Nocturne.Accent,
    onPrimary = Nocturne.Accent100,
    primaryContainer = Nocturne.Accent800,
    onPrimaryContainer = Nocturne.Accent100,
    secondary = Nocturne.Accent2,
    onSecondary = Nocturne.Neutral900,
    background = Nocturne.Bg,
    onBackground = Nocturne.Text,
    surface = Nocturne.Surface,
    onSurface = Nocturne.Text,
    surfaceVariant = Nocturne.Neutral900,
    onSurfaceVariant = Nocturne.Neutral400,
    error = Nocturne.Danger,
    onError = Nocturne.Neutral100,
    errorContainer = Nocturne.DangerDim,
    onErrorContainer = Nocturne.Neutral100,
    outline = Nocturne.Neutral700,
    outlineVariant = Nocturne.Neutral800,
    scrim = Color(0xFF0A0B12),
    surfaceContainer = Nocturne.Surface,
    surfaceContainerHigh = Nocturne.Neutral900,
)

/**
 * The light counterpart of DarkScheme, used under the same conditions.
 */
private val LightScheme: ColorScheme = lightColorScheme(
    primary = NocturneLight.Accent,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Nocturne.Accent200,
    onPrimaryContainer = Nocturne.Accent900,
    secondary = Nocturne.Accent600,
    onSecondary = Color(0xFFFFFFFF),
    background = NocturneLight.Bg,
    onBackground = NocturneLight.Text,
    surface = NocturneLight.Surface,
    onSurface = NocturneLight.Text,
    surfaceVariant = NocturneLight.SurfaceVariant,
    onSurfaceVariant = NocturneLight.OnSurfaceVariant,
    error = NocturneLight.Danger,
    onError = Color(0xFFFFFFFF),
    errorContainer = NocturneLight.DangerDim,
    onErrorContainer = Color(0xFF3B0F0C),
    outline = Nocturne.Neutral400,
    outlineVariant = Nocturne.Neutral300,
    scrim = Color(0xFF0A0B12),
    surfaceContainer = NocturneLight.SurfaceVariant,
    surfaceContainerHigh = Color(0xFFE3E5F0),
)

/**
 * Default Material shapes and type, held once so every composition passes the same instances.
 */
private val claudeCtlShapes = Shapes()

private val claudeCtlTypography = Typography()

@Composable
fun ClaudeCtlTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    // SYSTEM reads the device setting at composition, so the theme follows it when that setting
    // changes.
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
    }

    val context = LocalContext.current
    // Dynamic schemes need API 31 (S). For example, dynamicColor true on API 30 in dark mode still
    // yields DarkScheme.
    val scheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else if (dark) DarkScheme else LightScheme

    // Always built from the Nocturne palettes, even when a dynamic scheme is chosen. Muted and
    // faint are the text color at reduced opacity; in dark mode muted is Text at 55% alpha.
    val extended = if (dark) ExtendedColors(
        danger = Nocturne.Danger, dangerDim = Nocturne.DangerDim,
        muted = Nocturne.Text.copy(alpha = 0.55f),
        faint = Nocturne.Text.copy(alpha = 0.38f),
        accentSoft = Nocturne.Accent.copy(alpha = 0.12f),
        terminal = TerminalPalette.Dark,
    ) else ExtendedColors(
        danger = NocturneLight.Danger, dangerDim = NocturneLight.DangerDim,
        muted = NocturneLight.Text.copy(alpha = 0.6f),
        faint = NocturneLight.Text.copy(alpha = 0.42f),
        accentSoft = NocturneLight.Accent.copy(alpha = 0.10f),
        terminal = TerminalPalette.Light,
    )

    val view = LocalView.current
    // Previews run in edit mode without a real Activity window, so the bar tinting is skipped
    // there.
    if (!view.isInEditMode) {
        // Match the system bar icon contrast to the current theme brightness.
        SideEffect {
            (view.context as? Activity)?.window?.let { window ->
                val ic = WindowCompat.getInsetsController(window, view)
                // Light bar appearance draws dark icons, so a light theme gets dark icons and a
                // dark theme light ones.
                ic.isAppearanceLightStatusBars = !dark
                ic.isAppearanceLightNavigationBars = !dark
            }
        }
    }

    // The provider wraps MaterialTheme so content can read both the scheme and the extended
    // colors.
    CompositionLocalProvider(LocalExtendedColors provides extended) {
        MaterialTheme(
            colorScheme = scheme,
            shapes = claudeCtlShapes,
            typography = claudeCtlTypography,
            content = content,
        )
    }
}

/**
 * Usable only from composable code, and returns the nearest provided ExtendedColors.
 */
val extendedColors: ExtendedColors
    @Composable
    get() = LocalExtendedColors.current

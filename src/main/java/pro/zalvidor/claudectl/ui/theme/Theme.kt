package pro.zalvidor.claudectl.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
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
 * Fallback for reads outside ClaudeCtlTheme: the dark palette with opaque neutrals, not the
 * alpha-based values the theme provides. Being static, a new value recomposes the whole subtree
 * under the provider instead of only its readers.
 */
val LocalExtendedColors = staticCompositionLocalOf {
    ExtendedColors(
        danger = Nocturne.danger,
        dangerDim = Nocturne.dangerDim,
        textSecondary = Nocturne.neutral500,
        textTertiary = Nocturne.neutral600,
        accentDim = Nocturne.accent900,
        terminal = TerminalPalette.dark,
    )
}

private val DarkScheme: ColorScheme = darkColorScheme(
    primary = Nocturne.accent,
    onPrimary = Nocturne.accent100,
    primaryContainer = Nocturne.accent800,
    onPrimaryContainer = Nocturne.accent100,
    secondary = Nocturne.accent2,
    onSecondary = Nocturne.neutral900,
    background = Nocturne.bg,
    onBackground = Nocturne.text,
    surface = Nocturne.surface,
    onSurface = Nocturne.text,
    surfaceVariant = Nocturne.neutral900,
    onSurfaceVariant = Nocturne.neutral400,
    error = Nocturne.danger,
    onError = Nocturne.neutral100,
    errorContainer = Nocturne.dangerDim,
    onErrorContainer = Nocturne.neutral100,
    outline = Nocturne.neutral700,
    outlineVariant = Nocturne.neutral800,
    scrim = Color(0xFF0A0B12),
    surfaceContainer = Nocturne.surface,
    surfaceContainerHigh = Nocturne.neutral900,
)

private val LightScheme: ColorScheme = lightColorScheme(
    primary = NocturneLight.accent,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Nocturne.accent200,
    onPrimaryContainer = Nocturne.accent900,
    secondary = Nocturne.accent600,
    onSecondary = Color(0xFFFFFFFF),
    background = NocturneLight.bg,
    onBackground = NocturneLight.text,
    surface = NocturneLight.surface,
    onSurface = NocturneLight.text,
    surfaceVariant = NocturneLight.surfaceVariant,
    onSurfaceVariant = NocturneLight.onSurfaceVariant,
    error = NocturneLight.danger,
    onError = Color(0xFFFFFFFF),
    errorContainer = NocturneLight.dangerDim,
    onErrorContainer = Color(0xFF3B0F0C),
    outline = Nocturne.neutral400,
    outlineVariant = Nocturne.neutral300,
    scrim = Color(0xFF0A0B12),
    surfaceContainer = NocturneLight.surfaceVariant,
    surfaceContainerHigh = Color(0xFFE3E5F0),
)

@Composable
fun ClaudeCtlTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
    }

    val context = LocalContext.current
    // Wallpaper-based colors need Android 12 (API 31); on older devices, or when dynamicColor is
    // false, the fixed schemes apply.
    val scheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else if (dark) DarkScheme else LightScheme

    // These stay on the fixed palette even under dynamic color. Secondary and tertiary text are
    // the body text color at reduced alpha, e.g. 55% and 38% in dark mode, so they composite over
    // whatever lies beneath.
    val extended = if (dark) ExtendedColors(
        danger = Nocturne.danger, dangerDim = Nocturne.dangerDim,
        textSecondary = Nocturne.text.copy(alpha = 0.55f),
        textTertiary = Nocturne.text.copy(alpha = 0.38f),
        accentDim = Nocturne.accent.copy(alpha = 0.12f),
        terminal = TerminalPalette.dark,
    ) else ExtendedColors(
        danger = NocturneLight.danger, dangerDim = NocturneLight.dangerDim,
        textSecondary = NocturneLight.text.copy(alpha = 0.6f),
        textTertiary = NocturneLight.text.copy(alpha = 0.42f),
        accentDim = NocturneLight.accent.copy(alpha = 0.10f),
        terminal = TerminalPalette.light,
    )

    val view = LocalView.current
    // Skipped in edit mode, where there is no real window. The SideEffect runs after every
    // successful composition, so bar icons follow theme switches; if the context is not itself an
    // Activity, the cast yields null and the bars are left unchanged.
    if (!view.isInEditMode) {
        // Match the system bar icon contrast to the current theme brightness.
        SideEffect {
            (view.context as? Activity)?.window?.let { window ->
                val ic = WindowCompat.getInsetsController(window, view)
                // A light appearance means dark icons, which suit a light theme, hence the
                // negation.
                ic.isAppearanceLightStatusBars = !dark
                ic.isAppearanceLightNavigationBars = !dark
            }
        }
    }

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
 * Readable only during composition; resolves to the nearest provided ExtendedColors or the
 * fallback above.
 */
val extendedColors: ExtendedColors
    @Composable
    get() = LocalExtendedColors.current

/*
 * Maps a ThemeMode to its localized settings label through a composable lambda.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.ui.theme.ThemeMode

/**
 * Unlike the private helpers here, this is internal, so the whole module can use it.
 */
internal val ThemeModeLabel
    @Composable get() = @Composable { mode: ThemeMode ->
        stringResource(
            when (mode) {
                // The when has no else branch, so a new ThemeMode case fails compilation until it
                // gets a label.
                ThemeMode.SYSTEM -> R.string.settings_theme_system
                ThemeMode.DARK -> R.string.settings_theme_dark
                ThemeMode.LIGHT -> R.string.settings_theme_light
            },
        )
    }

/*
 * Turns a language option into its display label; only the system option goes through a string
 * resource.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.data.prefs.AppLanguage

/** Display label for a language option. */
@Composable
fun languageLabel(language: AppLanguage): String = when (language) {
    AppLanguage.SYSTEM -> stringResource(R.string.settings_language_system)
    // Literal native names, shown identically whatever the current locale.
    AppLanguage.RUSSIAN -> "Русский"
    AppLanguage.ENGLISH -> "English"
}

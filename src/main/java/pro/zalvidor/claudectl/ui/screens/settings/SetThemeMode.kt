/*
 * Saves the selected theme mode through the repository's suspending setter; needs a coroutine.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import pro.zalvidor.claudectl.data.prefs.SettingsRepository
import pro.zalvidor.claudectl.ui.theme.ThemeMode

suspend fun setThemeMode(repository: SettingsRepository, mode: ThemeMode) {
    repository.setThemeMode(mode)
}

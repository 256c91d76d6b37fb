/*
 * Stores the chosen language through the repository; it suspends, so it needs a coroutine scope.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import pro.zalvidor.claudectl.data.prefs.AppLanguage
import pro.zalvidor.claudectl.data.prefs.SettingsRepository

suspend fun setLanguage(repository: SettingsRepository, language: AppLanguage) {
    repository.setLanguage(language)
}

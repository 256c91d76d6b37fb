/*
 * Saves the idle threshold integer through the settings repository's suspending setter.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import pro.zalvidor.claudectl.data.prefs.SettingsRepository

private suspend fun saveIdleThreshold(repository: SettingsRepository, value: Int) =
    repository.setIdleThreshold(value)

/*
 * Saves the stop-service-when-idle flag through the settings repository's suspending setter.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import pro.zalvidor.claudectl.data.prefs.SettingsRepository

private suspend fun saveStopServiceWhenIdle(repository: SettingsRepository, value: Boolean) =
    repository.setStopServiceWhenIdle(value)

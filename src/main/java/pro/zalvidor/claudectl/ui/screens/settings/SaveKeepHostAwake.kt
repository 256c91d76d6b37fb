/*
 * Saves the keep-host-awake flag through the settings repository's suspending setter.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import pro.zalvidor.claudectl.data.prefs.SettingsRepository

private suspend fun saveKeepHostAwake(repository: SettingsRepository, value: Boolean) =
    repository.setKeepHostAwake(value)

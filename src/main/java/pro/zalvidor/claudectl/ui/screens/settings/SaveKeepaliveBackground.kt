/*
 * Saves the background keepalive integer through the settings repository's suspending setter.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import pro.zalvidor.claudectl.data.prefs.SettingsRepository

private suspend fun saveKeepaliveBackground(
    repository: SettingsRepository,
    value: Int,
) = repository.setKeepaliveBackground(value)

/*
 * Saves the show-usage-limits flag through the settings repository's suspending setter.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import pro.zalvidor.claudectl.data.prefs.SettingsRepository

private suspend fun saveShowUsageLimits(
    repository: SettingsRepository,
    value: Boolean,
) = repository.setShowUsageLimits(value)

/*
 * Saves the scrollable-history flag through the settings repository's suspending setter, returning
 * its result.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import pro.zalvidor.claudectl.data.prefs.SettingsRepository

private suspend fun saveScrollableHistory(
    repository: SettingsRepository,
    value: Boolean,
) = repository.setScrollableHistory(value)

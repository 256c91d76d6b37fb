/*
 * Stores the tmux-by-default flag through the settings repository, suspending until that call
 * returns.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import pro.zalvidor.claudectl.data.prefs.SettingsRepository

suspend fun applyTmuxByDefault(repository: SettingsRepository, enabled: Boolean) {
    repository.setTmuxByDefault(enabled)
}

/*
 * Hands the terminal font size to the repository as given; no range check happens here.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import pro.zalvidor.claudectl.data.prefs.SettingsRepository

suspend fun setTerminalFontSize(repository: SettingsRepository, size: Int) {
    repository.setTerminalFontSize(size)
}

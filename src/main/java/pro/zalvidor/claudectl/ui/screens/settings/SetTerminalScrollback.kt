/*
 * Hands the scrollback line count to the repository as given, with no clamping here.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import pro.zalvidor.claudectl.data.prefs.SettingsRepository

suspend fun setTerminalScrollback(repository: SettingsRepository, lines: Int) {
    repository.setTerminalScrollback(lines)
}

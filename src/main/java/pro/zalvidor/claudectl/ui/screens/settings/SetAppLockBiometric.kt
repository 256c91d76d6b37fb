/*
 * Passes the biometric app-lock flag to the repository's suspending setter; call from a coroutine.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import pro.zalvidor.claudectl.data.prefs.SettingsRepository

suspend fun setAppLockBiometric(repository: SettingsRepository, enabled: Boolean) {
    repository.setAppLockBiometric(enabled)
}

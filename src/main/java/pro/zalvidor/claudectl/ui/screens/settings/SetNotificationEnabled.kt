/*
 * Turns one notification kind on or off by passing both values straight to the repository's
 * suspending setter.
 */
package pro.zalvidor.claudectl.ui.screens.settings

import pro.zalvidor.claudectl.data.prefs.SettingsRepository
import pro.zalvidor.claudectl.service.NotificationKind

suspend fun setNotificationEnabled(repository: SettingsRepository, kind: NotificationKind, enabled: Boolean) {
    repository.setNotificationEnabled(kind, enabled)
}

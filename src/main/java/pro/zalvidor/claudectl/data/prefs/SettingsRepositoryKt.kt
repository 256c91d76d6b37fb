package pro.zalvidor.claudectl.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import pro.zalvidor.claudectl.service.NotificationKind

internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "claudectl_settings")

/**
 * Tokens are trimmed. Blank or unknown names are dropped and repeats collapse, so an empty string
 * yields an empty set.
 */
internal fun decodeKinds(raw: String): Set<NotificationKind> = raw
    .split(',')
    .mapNotNull { token -> runCatching { NotificationKind.valueOf(token.trim()) }.getOrNull() }
    .toSet()

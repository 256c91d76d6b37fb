package pro.zalvidor.claudectl.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Remembers the directory last browsed for each workspace, one flat key per
 * workspace id.
 *
 * [lastDirectory] is a map read from the cache [locations] holds, never a
 * DataStore read. The map is kept current by one eager collector of the store.
 */
class BrowserLocationStore(
    private val context: Context,
    scope: CoroutineScope,
) {
    /**
     * Collection starts at construction, so the map stays empty until the store's first emission,
     * and lastDirectory returns null for every workspace until then.
     */
    private val locations: StateFlow<Map<String, String>> =
        context.browserStore.data
            .map { prefs ->
                // Keep only "dir_"-prefixed keys holding a non-blank string.
                prefs.asMap().mapNotNull { (key, raw) ->
                    val id = key.name.removePrefix(PREFIX).takeIf { it != key.name } ?: return@mapNotNull null
                    (raw as? String)?.takeIf { it.isNotBlank() }?.let { id to it }
                }.toMap()
            }
            .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /** The directory to open [workspaceId]'s browser to. */
    fun lastDirectory(workspaceId: String): String? = locations.value[workspaceId]

    suspend fun remember(
        workspaceId: String,
        directory: String,
    ) {
        // Blank paths are skipped because the filter above would drop them anyway. An unchanged
        // path skips the disk write. The check reads the cache, which can lag behind an edit still
        // in progress.
        if (directory.isBlank() || locations.value[workspaceId] == directory) return
        context.browserStore.edit { it[key(workspaceId)] = directory }
    }

    /** Forgets the directory remembered for [workspaceId]. */
    suspend fun forget(workspaceId: String) {
        context.browserStore.edit { it.remove(key(workspaceId)) }
    }

    private fun key(workspaceId: String) = stringPreferencesKey(PREFIX + workspaceId)

    private companion object {
        // Key-name prefix of one lastDirectory entry.
        const val PREFIX = "dir_"
    }
}

/**
 * A store of its own (file `claudectl_browser`), separate from the
 * `claudectl_settings` store.
 */
internal val Context.browserStore: DataStore<Preferences> by preferencesDataStore(
    name = "claudectl_browser",
)

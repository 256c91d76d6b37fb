package pro.zalvidor.claudectl.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * A store of its own (file `claudectl_browser`), separate from the
 * `claudectl_settings` store.
 */
internal val Context.browserStore: DataStore<Preferences> by preferencesDataStore(
    name = "claudectl_browser",
)

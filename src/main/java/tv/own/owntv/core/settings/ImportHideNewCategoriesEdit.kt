/*
 * Imports per-profile hide-new-categories flags from a JSON object keyed by profile ID into
 * hide_new_categories_<id> boolean preferences.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import org.json.JSONObject

internal class ImportHideNewCategoriesEdit(
    private val o: JSONObject,
    private val existingProfileIds: Set<Long>,
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        val keys = o.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val pid = key.toLongOrNull() ?: continue
            if (pid !in existingProfileIds) continue
            // getBoolean throws JSONException for a value it cannot read as a boolean, which stops
            // the rest of the loop.
            prefs[booleanPreferencesKey("hide_new_categories_$pid")] = o.getBoolean(key)
        }
    }
}

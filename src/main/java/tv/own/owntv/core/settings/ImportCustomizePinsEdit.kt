/*
 * Imports per-profile customize PINs from a JSON object whose keys are profile IDs, storing each
 * normalized PIN under customize_pin_<id>.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import org.json.JSONObject

internal class ImportCustomizePinsEdit(
    private val o: JSONObject,
    private val existingProfileIds: Set<Long>,
    private val repository: SettingsRepository,
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        val keys = o.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Keys that are not numbers, or that name profiles missing from existingProfileIds,
            // are skipped.
            val pid = key.toLongOrNull() ?: continue
            if (pid !in existingProfileIds) continue
            // Empty PINs are skipped, leaving any stored PIN untouched.
            val pin = o.optString(key).takeIf { it.isNotEmpty() } ?: continue
            prefs[stringPreferencesKey("customize_pin_$pid")] = repository.normalizeCustomizePin(pin)
        }
    }
}

package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import org.json.JSONObject

/**
 * Writes per-profile startup modes (`startup_mode_<profileId>`), validating the enum name.
 *
 * Entries are keyed by profile id; ids that are not numeric or not in [existingProfileIds] are
 * skipped, as are empty or unknown mode names.
 */
internal fun importStartupModes(
    prefs: MutablePreferences,
    o: JSONObject,
    existingProfileIds: Set<Long>,
    repository: SettingsRepository,
) {
    val keys = o.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val pid = key.toLongOrNull() ?: continue
        if (pid !in existingProfileIds) continue
        // Unlike the other imports, each value is a plain string; missing or non-string values
        // give "".
        val mode = o.optString(key)
        if (mode.isEmpty()) continue
        // valueOf throws on unknown, case-mismatched names; runCatching turns that into a skip.
        if (runCatching { StartupMode.valueOf(mode) }.isSuccess) {
            prefs[stringPreferencesKey("startup_mode_$pid")] = mode
        }
    }
}

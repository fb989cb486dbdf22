package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONObject

/**
 * Writes per-profile Home configuration blobs under [SettingsRepository.homeConfigKey].
 *
 * Entries are keyed by profile id; ids that are not numeric or not in [existingProfileIds] are
 * skipped. Values are copied as JSON object strings; anything non-object for a matching profile is
 * skipped without aborting the rest.
 */
internal fun importHomeConfigs(
    prefs: MutablePreferences,
    o: JSONObject,
    existingProfileIds: Set<Long>,
    repository: SettingsRepository,
) {
    val keys = o.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // Non-numeric keys are skipped instead of failing the whole import.
        val pid = key.toLongOrNull() ?: continue
        if (pid !in existingProfileIds) continue
        // optJSONObject yields null for strings, arrays or missing values, so those entries are
        // dropped.
        val blob = o.optJSONObject(key) ?: continue
        prefs[repository.homeConfigKey(pid)] = blob.toString()
    }
}

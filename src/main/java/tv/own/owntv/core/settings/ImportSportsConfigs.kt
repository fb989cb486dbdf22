package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONObject
import tv.own.owntv.core.sports.SportsConfig

/**
 * Writes each per-profile Sports configuration under [SettingsRepository.sportsConfigKey],
 * re-serialising it through [SportsConfig].
 *
 * Entries are keyed by profile id; ids that are not numeric or not in [existingProfileIds] are
 * skipped, as are non-object values.
 */
internal fun importSportsConfigs(
    prefs: MutablePreferences,
    o: JSONObject,
    repository: SettingsRepository,
    existingProfileIds: Set<Long>,
) {
    val keys = o.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val pid = key.toLongOrNull() ?: continue
        if (pid !in existingProfileIds) continue
        val blob = o.optJSONObject(key) ?: continue
        // Stores what SportsConfig.toJson produces for the parsed blob, not the imported text
        // verbatim.
        prefs[repository.sportsConfigKey(pid)] = SportsConfig.fromJson(blob.toString()).toJson().toString()
    }
}

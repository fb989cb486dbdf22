package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import org.json.JSONObject

/**
 * Writes per-profile preferred audio/subtitle languages
 * (`pref_audio_lang_<profileId>` / `pref_sub_lang_<profileId>`).
 *
 * Entries are keyed by profile id; ids that are not numeric or not in [existingProfileIds] are
 * skipped. The `a`/`s` language codes are copied only when present.
 */
internal fun importPreferredLanguages(
    prefs: MutablePreferences,
    o: JSONObject,
    existingProfileIds: Set<Long>,
) {
    val keys = o.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val pid = key.toLongOrNull() ?: continue
        if (pid !in existingProfileIds) continue
        val langs = o.optJSONObject(key) ?: continue
        // An absent code leaves the stored language unchanged; a present one overwrites it, even
        // when empty.
        if (langs.has("a")) {
            prefs[stringPreferencesKey("pref_audio_lang_$pid")] = langs.optString("a")
        }
        // Audio and subtitle are handled independently, so an entry may set only one.
        if (langs.has("s")) {
            prefs[stringPreferencesKey("pref_sub_lang_$pid")] = langs.optString("s")
        }
    }
}

package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import org.json.JSONObject

/**
 * Writes per-profile startup channels (`startup_channel_<profileId>`).
 *
 * Entries are keyed by profile id; ids that are not numeric or not in [existingProfileIds] are
 * skipped. [sourceIdMap] retargets the startup channel's sourceId onto the local source; entries whose
 * source is not mapped are skipped.
 */
internal fun importStartupChannels(
    prefs: MutablePreferences,
    o: JSONObject,
    existingProfileIds: Set<Long>,
    sourceIdMap: Map<Long, Long>,
) {
    val keys = o.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val pid = key.toLongOrNull() ?: continue
        if (pid !in existingProfileIds) continue
        val blob = o.optJSONObject(key) ?: continue
        // A blob that StartupChannelRef cannot parse yields null and is skipped.
        val ref = StartupChannelRef.fromJson(blob.toString()) ?: continue
        // Exported source ids need not match local ones; without a mapping the reference is
        // dropped.
        val newSid = sourceIdMap[ref.sourceId] ?: continue
        // vodId is always reset to -1L here, whatever the exported value was.
        prefs[stringPreferencesKey("startup_channel_$pid")] =
            ref.copy(sourceId = newSid, vodId = -1L).toJson().toString()
    }
}

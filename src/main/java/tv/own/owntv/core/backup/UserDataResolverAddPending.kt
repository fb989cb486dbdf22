package tv.own.owntv.core.backup

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONArray

/**
 * Adds [extra] to the stored pending queue IN PLACE (existing order preserved, new entries
 * appended). Dedup by JSON rendering: org.json writes without whitespace in construction
 * order, so identical entries render identically.
 */
internal suspend fun MutablePreferences.addPendingEntries(extra: JSONArray) {
    // Stored text that fails to parse is treated as an empty queue, so it is replaced by [extra]
    // alone.
    val existing = (get(PENDING_KEY)?.let { runCatching { JSONArray(it) }.getOrNull() }
        ?: JSONArray())
    val seen = HashSet<String>()
    for (i in 0 until existing.length()) seen.add(existing.getJSONObject(i).toString())
    for (i in 0 until extra.length()) {
        val s = extra.getJSONObject(i).toString()
        // `seen.add` returns false on a repeat, so duplicates inside [extra] itself are also
        // appended only once.
        if (seen.add(s)) existing.put(extra.getJSONObject(i))
    }
    set(PENDING_KEY, existing.toString())
}

/*
 * Keeps the guide feeds as one JSON array string in private shared preferences and rewrites the
 * whole array on every change. Each change reads the list with getAll, transforms it and passes it
 * to save, all under the instance lock, so two writers on one instance cannot drop each other's
 * change. A new feed's id is one more than the highest present, so deleting the highest feed lets
 * the next add reuse its id.
 */
package tv.own.owntv.core.epg

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.settings.EpgRefresh

/** The guide feeds, kept as one JSON list in the `owntv_epg_sources` preferences. */
class EpgSourceStore(context: Context) {
    private val prefs = context.getSharedPreferences("owntv_epg_sources", Context.MODE_PRIVATE)

    @Synchronized
    fun getAll(): List<EpgSource> {
        val array = JSONArray(prefs.getString("sources", "[]"))
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            // save leaves out keys whose value is null, so has() tells a stored value from a null
            // one, and an absent key reads back as null.
            EpgSource(
                id = o.getLong("id"),
                name = o.getString("name"),
                url = o.getString("url"),
                userAgent = o.optString("userAgent").takeIf { o.has("userAgent") },
                lastSyncAt = o.optLong("lastSyncAt").takeIf { o.has("lastSyncAt") },
                lastError = o.optString("lastError").takeIf { o.has("lastError") },
                autoRefresh = EpgRefresh.parse(o.optString("autoRefresh")),
            )
        }
    }

    @Synchronized
    fun add(name: String, url: String, userAgent: String?): EpgSource {
        val all = getAll()
        // Ids start at 1 on an empty list; with ids 1, 2 and 5 the new feed gets 6.
        val source = EpgSource((all.maxOfOrNull { it.id } ?: 0L) + 1, name, url, userAgent)
        save(all + source)
        return source
    }

    /** The feed with this URL, added first when there is none. */
    @Synchronized
    fun ensure(name: String, url: String, userAgent: String?): EpgSource =
        getAll().firstOrNull { it.url == url } ?: add(name, url, userAgent)

    @Synchronized
    fun update(source: EpgSource) = save(getAll().map { if (it.id == source.id) source else it })

    @Synchronized
    fun delete(id: Long) = save(getAll().filterNot { it.id == id })

    /** Records an attempt at [atMs]; a null [error] marks it successful. */
    @Synchronized
    fun setSynced(id: Long, atMs: Long, error: String?) =
        save(getAll().map { if (it.id == id) it.copy(lastSyncAt = atMs, lastError = error) else it })

    private fun save(sources: List<EpgSource>) {
        val array = JSONArray()
        sources.forEach { s ->
            array.put(
                JSONObject().put("id", s.id).put("name", s.name).put("url", s.url)
                    .put("userAgent", s.userAgent).put("lastSyncAt", s.lastSyncAt).put("lastError", s.lastError)
                    .put("autoRefresh", s.autoRefresh.serialize()),
            )
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next getAll already sees this list.
        prefs.edit().putString("sources", array.toString()).apply()
    }
}

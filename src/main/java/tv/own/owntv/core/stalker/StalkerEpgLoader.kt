package tv.own.owntv.core.stalker

import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.database.entity.SourceEntity

/** A Stalker portal's own guide (`itv/get_epg_info`), for portals whose EPG is imported. */
class StalkerEpgLoader(
    private val client: StalkerClient,
    private val auth: StalkerAuth,
) {
    /** One programme as the portal gives it; [epgChannelId] is the portal's channel id. */
    data class Row(
        val epgChannelId: String,
        val startMs: Long,
        val stopMs: Long,
        val title: String,
        val description: String?,
    )

    /** The programmes, and each portal channel id's guide key (its XMLTV id, else the id itself, lowercased). */
    data class Guide(val rows: List<Row>, val guideKeys: Map<String, String>)

    /** The portal's guide for the next [periodHours] hours. */
    suspend fun load(source: SourceEntity, periodHours: Int): Guide {
        val creds = StalkerCredentials.of(source)
        return auth.withAuthRetry(creds) { session ->
            val channels = client.getAllChannels(session.apiBase, creds.mac, session.token, creds.userAgent)
            val js = client.call(
                session.apiBase, creds.mac, session.token, creds.userAgent,
                "type" to "itv", "action" to "get_epg_info", "period" to periodHours.toString(),
            )
            val data = (js as? JSONObject)?.optJSONObject("data")
            val rows = ArrayList<Row>()
            data?.keys()?.forEach { channelId ->
                val list = data.optJSONArray(channelId) ?: JSONArray()
                for (i in 0 until list.length()) {
                    val o = list.optJSONObject(i) ?: continue
                    val start = o.optString("start_timestamp").toLongOrNull() ?: continue
                    val stop = o.optString("stop_timestamp").toLongOrNull() ?: continue
                    val title = o.optString("name").ifBlank { null } ?: continue
                    rows += Row(channelId, start * 1000L, stop * 1000L, title, o.optString("descr").ifBlank { null })
                }
            }
            Guide(rows, channels.associate { it.id to (it.xmltvId ?: it.id).trim().lowercase() })
        }
    }
}

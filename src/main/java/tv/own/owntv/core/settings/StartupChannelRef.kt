package tv.own.owntv.core.settings

import org.json.JSONObject

/**
 * The channel a profile starts on: its source, its provider id (stable across syncs and devices)
 * and, when known, the local row id ([vodId], -1 when it must be looked up again).
 */
data class StartupChannelRef(
    val sourceId: Long,
    val remoteId: String,
    val name: String = "",
    val vodId: Long = -1L,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("sourceId", sourceId)
        .put("remoteId", remoteId)
        .put("name", name)
        .put("vodId", vodId)

    companion object {
        /** Null for null, blank or malformed text, or a blob without a source or provider id. */
        fun fromJson(raw: String?): StartupChannelRef? {
            if (raw.isNullOrBlank()) return null
            val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
            val sourceId = o.optLong("sourceId", -1L).takeIf { it >= 0 } ?: return null
            val remoteId = o.optString("remoteId").ifEmpty { return null }
            return StartupChannelRef(sourceId, remoteId, o.optString("name"), o.optLong("vodId", -1L))
        }
    }
}

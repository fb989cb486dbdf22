package tv.own.owntv.core.metadata

import org.json.JSONArray

/** One cast member as the details show them. */
data class CastMember(val name: String, val character: String?, val profilePath: String?)

/** Reads the cast JSON the metadata service sends (an array of `{name, character, profile_path}`). */
object MetadataCast {
    fun parse(json: String?): List<CastMember> {
        if (json.isNullOrBlank()) return emptyList()
        val array = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            val name = o.optString("name").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            CastMember(
                name = name,
                character = o.optString("character").takeIf { it.isNotBlank() },
                profilePath = o.optString("profile_path").takeIf { it.isNotBlank() && it != "null" },
            )
        }
    }
}

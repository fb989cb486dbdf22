package tv.own.owntv.core.network

import org.json.JSONObject

/** A stream's request headers as stored in a row's httpHeaders column: a JSON object, or null when none. */
object StreamHeaders {
    fun encode(headers: Map<String, String>): String? =
        if (headers.isEmpty()) null else JSONObject(headers).toString()

    fun decode(encoded: String?): Map<String, String> {
        if (encoded.isNullOrBlank()) return emptyMap()
        val o = runCatching { JSONObject(encoded) }.getOrNull() ?: return emptyMap()
        return o.keys().asSequence().associateWith { o.optString(it) }
    }
}

package tv.own.owntv.core.drm

import org.json.JSONObject

/**
 * A stream's DRM from the playlist (e.g. `#KODIPROP:inputstream.adaptive.license_type` / `license_key`):
 * the scheme (widevine, clearkey, playready), the licence server URL or ClearKey keys, and its request headers.
 * Stored in a row's drmConfig column as the JSON of [encode].
 */
data class DrmConfig(
    val scheme: String,
    val license: String,
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun encode(config: DrmConfig?): String? = config?.let {
            JSONObject()
                .put("scheme", it.scheme)
                .put("license", it.license)
                .put("headers", JSONObject(it.headers))
                .toString()
        }

        fun decode(encoded: String?): DrmConfig? {
            if (encoded.isNullOrBlank()) return null
            val o = runCatching { JSONObject(encoded) }.getOrNull() ?: return null
            val h = o.optJSONObject("headers")
            return DrmConfig(
                scheme = o.optString("scheme"),
                license = o.optString("license"),
                headers = h?.keys()?.asSequence()?.associateWith { h.optString(it) }.orEmpty(),
            )
        }
    }
}

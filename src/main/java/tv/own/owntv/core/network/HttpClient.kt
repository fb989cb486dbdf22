package tv.own.owntv.core.network

import java.io.BufferedInputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/** The shared client for provider APIs (Xtream, Stalker, XMLTV); see di/ProviderCompatModule. */
class HttpClient(val client: OkHttpClient) {

    /** A response outside 2xx. */
    class HttpStatusException(val code: Int, url: String) : IOException("HTTP $code for ${redactUrl(url)}")

    /** GETs [url] and returns the body as text; a non-2xx status throws [HttpStatusException]. */
    suspend fun get(url: String, headers: Map<String, String> = emptyMap()): String =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw HttpStatusException(response.code, url)
                response.body.string()
            }
        }

    /**
     * GETs [url] and hands its body to [onLine] line by line, a gzip body unpacked. An I/O failure
     * before the first line is tried again up to [retries] times; a non-2xx status throws
     * [HttpStatusException] at once.
     */
    suspend fun get(url: String, userAgent: String?, retries: Int, onLine: suspend (String) -> Unit) =
        withContext(Dispatchers.IO) {
            var attempt = 0
            while (true) {
                var started = false
                try {
                    val request = Request.Builder().url(url)
                        .apply { if (!userAgent.isNullOrBlank()) header("User-Agent", userAgent) }
                        .build()
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw HttpStatusException(response.code, url)
                        val raw = BufferedInputStream(response.body.byteStream())
                        raw.mark(2)
                        val gzip = raw.read() == 0x1f && raw.read() == 0x8b
                        raw.reset()
                        val reader = (if (gzip) GZIPInputStream(raw) else raw).bufferedReader()
                        while (true) {
                            val line = reader.readLine() ?: break
                            started = true
                            onLine(line)
                        }
                    }
                    return@withContext
                } catch (e: IOException) {
                    if (started || e is HttpStatusException || attempt++ >= retries) throw e
                }
            }
        }

    companion object {
        private val SECRET_PARAMS = setOf("username", "password", "pass", "user", "token", "api_key", "key", "mac")
        // Xtream stream and XMLTV paths carry the account as /<kind>/<user>/<pass>/...
        private val ACCOUNT_PATH = setOf("live", "movie", "series", "timeshift")

        /** [url] with credentials hidden: user info, secret query values and Xtream account path segments. */
        fun redactUrl(url: String): String {
            val parsed = url.toHttpUrlOrNull() ?: return url
            val b = parsed.newBuilder()
            if (parsed.username.isNotEmpty()) b.username("***")
            if (parsed.password.isNotEmpty()) b.password("***")
            b.query(null)
            for (i in 0 until parsed.querySize) {
                val name = parsed.queryParameterName(i)
                b.addQueryParameter(name, if (name.lowercase() in SECRET_PARAMS) "***" else parsed.queryParameterValue(i))
            }
            val segments = parsed.pathSegments
            if (segments.size >= 3 && segments[0] in ACCOUNT_PATH) {
                b.setPathSegment(1, "***").setPathSegment(2, "***")
            }
            return b.build().toString()
        }
    }
}

/*
 * Talks to an Xtream Codes panel, building every request from the source's server address and
 * URL-encoded credentials. Account info, series details and short EPG are parsed whole with
 * JSONObject; category, live, movie and series lists go through streamObjects, which reads the
 * response array one object at a time. readObject flattens each object into a string map,
 * TimedStreamItemStep times it, and each stream method turns the map into a caller-built row. A
 * StopStreaming thrown from a callback ends a list early, which the HLS test uses to take one
 * channel id before probing its .m3u8 URL.
 */
package tv.own.owntv.core.parser

import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.io.FilterInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.network.HttpClient

data class XtCategory(val id: String, val name: String)

data class XtLiveStream(val streamId: String, val name: String, val categoryId: String?)

/**
 * Unreadable season or episode numbers arrive as 0 before renumbering; blank text fields are null.
 */
data class XtEpisode(
    val id: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String?,
    val containerExt: String?,
    val durationSecs: Int?,
    val plot: String?,
    val posterUrl: String?,
    val airDate: String?,
)

/**
 * Start and stop are epoch milliseconds, converted from the panel's seconds.
 */
data class XtEpgEntry(val title: String, val description: String?, val startMs: Long, val stopMs: Long)

/** Whether a provider really serves a live channel as an HLS playlist. */
sealed interface HlsProbe {
    data object Served : HlsProbe
    data class NotServed(val reason: HlsNotServedReason) : HlsProbe
}

sealed interface HlsNotServedReason {
    /** The `.m3u8` answer is not a playlist. */
    data object NotPlaylist : HlsNotServedReason
    /**
     * The status of an .m3u8 answer outside the 2xx range.
     */
    data class HttpStatus(val code: Int) : HlsNotServedReason
    /** The account lists no live channel to try. */
    data object NoChannel : HlsNotServedReason
}

/**
 * Client of an Xtream Codes panel: `player_api.php` for the account, categories and lists (each
 * list streamed item by item from the response, so a catalogue of 100k rows is never held whole),
 * series details, short EPG; and the `/live|movie|series|timeshift/USER/PASS/…` stream URLs.
 */
class XtreamClient(private val http: HttpClient) {

    /** Thrown from an item callback to stop reading a list early; the items read so far stand. */
    class StopStreaming : RuntimeException()

    /** Where a list's time went: reading and parsing items, and the callbacks that take them. */
    class StreamMetrics {
        /**
         * Covers waiting on the network too, since items are parsed straight off the response
         * stream.
         */
        var parseOrReadMs: Long = 0
        var callbackMs: Long = 0
    }

    /** The account as `player_api.php` without an action reports it. */
    data class AccountInfo(
        val auth: Boolean,
        val status: String?,
        val expiryMs: Long?,
        val trial: Boolean,
        val activeConnections: Int,
        val maxConnections: Int,
        val outputFormats: List<String>,
        val serverTimeZone: String?,
    )

    /** What the HLS test found: whether the account declares m3u8 output ([declared]), and the probe. */
    data class HlsTestResult(val declared: Boolean?, val probe: HlsProbe?)

    /**
     * A body that is not a JSON object throws; a missing user_info leaves auth false, expiry null,
     * activeConnections -1 and maxConnections 0.
     */
    suspend fun accountInfo(source: SourceEntity): AccountInfo {
        val o = JSONObject(http.get(api(source, null)))
        val user = o.optJSONObject("user_info") ?: JSONObject()
        val server = o.optJSONObject("server_info")
        val formats = user.optJSONArray("allowed_output_formats")
        /**
         * exp_date seconds become milliseconds, e.g. "1000" gives 1000000; absent keys read as an
         * empty string and take the fallbacks.
         */
        return AccountInfo(
            auth = user.optString("auth") == "1",
            status = user.optString("status").ifBlank { null },
            expiryMs = user.optString("exp_date").toLongOrNull()?.times(1000L),
            trial = user.optString("is_trial") == "1",
            activeConnections = user.optString("active_cons").toIntOrNull() ?: -1,
            maxConnections = user.optString("max_connections").toIntOrNull() ?: 0,
            outputFormats = (0 until (formats?.length() ?: 0)).map { formats!!.optString(it) },
            serverTimeZone = server?.let {
                // A known zone name wins, else an offset is derived from the server clock; no
                // server_info gives null.
                xtreamServerTimeZone(it.optString("timezone"), it.optString("time_now"), it.optString("timestamp_now").toLongOrNull())
            },
        )
    }

    suspend fun liveCategories(source: SourceEntity) = categories(source, "get_live_categories")

    suspend fun vodCategories(source: SourceEntity) = categories(source, "get_vod_categories")

    suspend fun seriesCategories(source: SourceEntity) = categories(source, "get_series_categories")

    private suspend fun categories(source: SourceEntity, action: String): List<XtCategory> {
        val out = ArrayList<XtCategory>()
        streamObjects(api(source, action), {}, CategoryCollector(out))
        return out
    }

    /** Streams the live list (of one category, or all); returns how many items were read. */
    suspend fun <T> streamLive(
        source: SourceEntity,
        categoryId: String? = null,
        toChannel: (id: String, categoryId: String?, title: String, streamUrl: String, logoUrl: String?, sourceOrder: Int, isHd: Boolean, addedAt: Int, streamId: String?) -> T,
        add: suspend (T) -> Unit,
        ignoreByteProgress: (Long) -> Unit,
    ): Int {
        // preferHls only switches live URLs between …/123.m3u8 and …/123.ts.
        val ext = if (source.preferHls) "m3u8" else "ts"
        // The returned count includes objects skipped here for lacking stream_id, since
        // streamObjects counts after each callback returns.
        return streamObjects(api(source, "get_live_streams", categoryId), ignoreByteProgress) { m ->
            val id = m["stream_id"] ?: return@streamObjects
            val name = m["name"].orEmpty()
            // The stream id serves as both row id and streamId; sourceOrder comes from num, and
            // missing numbers default to 0.
            val item = toChannel(
                id, m["category_id"], name, streamUrl(source, "live", id, ext), m["stream_icon"]?.ifBlank { null },
                m["num"]?.toIntOrNull() ?: 0, HD.containsMatchIn(name), m["added"]?.toIntOrNull() ?: 0, id,
            )
            // A channel row also keeps its guide id and catch-up days, which the guide and catch-up read.
            val archiveDays = if (m["tv_archive"] == "1") m["tv_archive_duration"]?.toIntOrNull() ?: 0 else 0
            // Only a ChannelEntity gets guide id and catch-up; other T values pass through, and
            // the unchecked cast relies on T accepting that ChannelEntity.
            @Suppress("UNCHECKED_CAST")
            add(
                if (item is ChannelEntity) {
                    // tv_archive must read "1", which a JSON true also becomes in readObject; e.g.
                    // duration 7 gives catch-up for 7 days, a missing duration gives none.
                    item.copy(epgChannelId = m["epg_channel_id"]?.ifBlank { null }, catchup = archiveDays > 0, catchupDays = archiveDays) as T
                } else {
                    item
                },
            )
        }
    }

    suspend fun <T> streamVod(
        source: SourceEntity,
        categoryId: String? = null,
        toMovie: (id: String, categoryId: String?, title: String, rating: Double, posterUrl: String?, genre: String?, streamUrl: String, addedAt: Long) -> T,
        add: suspend (T) -> Unit,
        ignoreByteProgress: (Long) -> Unit,
    ): Int = streamObjects(api(source, "get_vod_streams", categoryId), ignoreByteProgress) { m ->
        val id = m["stream_id"] ?: return@streamObjects
        val ext = m["container_extension"]?.ifBlank { null } ?: "mp4"
        // added is read as a Long here but as an Int for live channels; unreadable values become
        // 0.
        add(
            toMovie(
                id, m["category_id"], m["name"].orEmpty(), m["rating"]?.toDoubleOrNull() ?: 0.0, m["stream_icon"]?.ifBlank { null },
                m["genre"]?.ifBlank { null }, streamUrl(source, "movie", id, ext), m["added"]?.toLongOrNull() ?: 0L,
            ),
        )
    }

    suspend fun <T> streamSeries(
        source: SourceEntity,
        categoryId: String? = null,
        toSeries: (id: String, categoryId: String?, title: String, posterUrl: String?, rating: Double, genre: String?, totalSeasons: Int, totalEpisodes: Long, addedAt: Long) -> T,
        add: suspend (T) -> Unit,
        ignoreByteProgress: (Long) -> Unit,
    ): Int = streamObjects(api(source, "get_series", categoryId), ignoreByteProgress) { m ->
        val id = m["series_id"] ?: return@streamObjects
        add(
            toSeries(
                id, m["category_id"], m["name"].orEmpty(), m["cover"]?.ifBlank { null }, m["rating"]?.toDoubleOrNull() ?: 0.0,
                m["genre"]?.ifBlank { null }, m["season_count"]?.toIntOrNull() ?: 0, m["episode_count"]?.toLongOrNull() ?: 0L,
                m["last_modified"]?.toLongOrNull() ?: 0L,
            ),
        )
    }

    /** A series' episodes in season order, blank numbers filled by position. */
    suspend fun seriesEpisodes(source: SourceEntity, seriesId: String): List<XtEpisode> {
        val body = http.get(api(source, "get_series_info") + "&series_id=" + enc(seriesId))
        // A body that fails to parse gives no episodes instead of throwing, unlike accountInfo.
        val o = runCatching { JSONObject(body) }.getOrNull()
            ?: return emptyList()
        val seasons = o.optJSONObject("episodes") ?: return emptyList()
        val out = ArrayList<XtEpisode>()
        // Seasons sort numerically with non-numeric keys last, e.g. keys 10, 2, x give 2, 10, x,
        // where a string sort would put 10 first.
        seasons.keys().asSequence().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }.forEach { key ->
            val list = seasons.optJSONArray(key) ?: JSONArray()
            for (i in 0 until list.length()) {
                val e = list.optJSONObject(i) ?: continue
                val info = e.optJSONObject("info")
                // The season comes from the entry, then the key, then 0; an episode_num of 0 or
                // unreadable is renumbered below.
                out += XtEpisode(
                    id = e.optString("id"),
                    seasonNumber = e.optString("season").toIntOrNull() ?: key.toIntOrNull() ?: 0,
                    episodeNumber = e.optString("episode_num").toIntOrNull() ?: 0,
                    title = e.optString("title").ifBlank { null },
                    containerExt = e.optString("container_extension").ifBlank { null },
                    durationSecs = info?.optString("duration_secs")?.toIntOrNull(),
                    plot = info?.optString("plot")?.ifBlank { null },
                    posterUrl = info?.optString("movie_image")?.ifBlank { null },
                    airDate = info?.optString("releasedate")?.ifBlank { null },
                )
            }
        }
        return numberBlankEpisodes(out)
    }

    fun episodeUrl(source: SourceEntity, episode: XtEpisode) =
        streamUrl(source, "series", episode.id, episode.containerExt ?: "mp4")

    /** The next programmes of one channel, earliest first (titles come Base64-encoded). */
    suspend fun shortEpg(source: SourceEntity, streamId: String, limit: Int = 4): List<XtEpgEntry> {
        // limit is only sent to the panel, not applied here; a non-JSON body throws.
        val o = JSONObject(http.get(api(source, "get_short_epg") + "&stream_id=" + enc(streamId) + "&limit=" + limit))
        val rows = o.optJSONArray("epg_listings") ?: return emptyList()
        // Rows without a parseable start or stop are dropped.
        return (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }.mapNotNull { r ->
            val start = r.optString("start_timestamp").toLongOrNull() ?: return@mapNotNull null
            val stop = r.optString("stop_timestamp").toLongOrNull() ?: return@mapNotNull null
            // Base64 decoding keeps the raw text when it fails; a blank description becomes null.
            XtEpgEntry(base64(r.optString("title")), base64(r.optString("description")).ifBlank { null }, start * 1000L, stop * 1000L)
        }.sortedWith(EpgStartComparator())
    }

    /**
     * Tests whether the panel serves live channels as HLS: the account's declared output formats,
     * then a real `.m3u8` request for one channel ([cachedRemoteId], else the first live stream).
     */
    suspend fun testHlsSupport(source: SourceEntity, cachedRemoteId: String?): HlsTestResult {
        // Null when account info fails or lists no formats, so an empty list is not read as no
        // HLS; otherwise whether any format equals m3u8 ignoring case.
        val declared = runCatching { accountInfo(source).outputFormats }.getOrNull()
            ?.takeIf { it.isNotEmpty() }?.let { formats -> formats.any { it.equals("m3u8", ignoreCase = true) } }
        // Without a cached id, the live list is read only until the first object with a stream_id,
        // where the capture throws StopStreaming.
        val streamId = cachedRemoteId ?: Ref.ObjectRef<String?>().also { first ->
            val capture = FirstStreamIdCapture(first)
            streamObjects(api(source, "get_live_streams"), {}) { m ->
                m["stream_id"]?.let { capture(XtLiveStream(it, m["name"].orEmpty(), m["category_id"])) }
            }
        }.element ?: return HlsTestResult(declared, HlsProbe.NotServed(HlsNotServedReason.NoChannel))
        // A non-2xx answer reports its status; otherwise up to 512 bytes are checked for #EXTM3U.
        val probe = withContext(Dispatchers.IO) {
            val request = Request.Builder().url(streamUrl(source, "live", streamId, "m3u8")).build()
            http.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) HlsProbe.NotServed(HlsNotServedReason.HttpStatus(response.code))
                else HlsProbeReader()(response.body.byteStream())
            }
        }
        return HlsTestResult(declared, probe)
    }

    /** The archive URL of [streamId] from [startMs] for [durationMin] minutes, the start written in the server's zone [tz]. */
    fun timeshiftUrl(source: SourceEntity, streamId: String, startMs: Long, durationMin: Int, tz: TimeZone, ext: String): String {
        // Formatted as year-month-day, a colon, then hour-minute with a hyphen, in the server's
        // zone, so the same instant gives different text per tz.
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = tz }.format(startMs)
        // Duration precedes the start; streamId is not URL-encoded, unlike the credentials.
        return "${base(source)}/timeshift/${enc(source.username)}/${enc(source.password)}/$durationMin/$start/$streamId.$ext"
    }

    /** One JSON object of a list as flat strings; nested objects and arrays are kept as their JSON text. */
    fun readObject(r: JsonReader): Map<String, String> {
        // Expects the reader at an object's start; a repeated key keeps its last value.
        val out = HashMap<String, String>()
        r.beginObject()
        while (r.hasNext()) {
            val name = r.nextName()
            when (r.peek()) {
                // A JSON null leaves the key out, so callers see it as missing.
                JsonToken.NULL -> r.nextNull()
                // Booleans become "1" or "0", matching the string flags callers compare against
                // "1".
                JsonToken.BOOLEAN -> out[name] = if (r.nextBoolean()) "1" else "0"
                // Numbers fall to the else branch and stay as text; nested values are stored as
                // their JSON text.
                JsonToken.BEGIN_OBJECT, JsonToken.BEGIN_ARRAY -> out[name] = readJson(r).toString()
                else -> out[name] = r.nextString()
            }
        }
        // Leaves the reader at the next array element.
        r.endObject()
        return out
    }

    /**
     * Numbers come back as strings, so a nested {"a":1} is stored as {"a":"1"}.
     */
    private fun readJson(r: JsonReader): Any? = when (r.peek()) {
        JsonToken.BEGIN_OBJECT -> JSONObject().also { o ->
            r.beginObject()
            while (r.hasNext()) o.put(r.nextName(), readJson(r))
            r.endObject()
        }
        JsonToken.BEGIN_ARRAY -> JSONArray().also { a ->
            r.beginArray()
            while (r.hasNext()) a.put(readJson(r))
            r.endArray()
        }
        JsonToken.NULL -> r.nextNull().let { JSONObject.NULL }
        JsonToken.BOOLEAN -> r.nextBoolean()
        else -> r.nextString()
    }

    /**
     * GETs a list and hands each object of its top-level array to [onItem]. A panel that answers an
     * empty list with `{}` or `null` gives no items. [StopStreaming] from [onItem] ends the read early.
     */
    private suspend fun streamObjects(url: String, onBytes: (Long) -> Unit, onItem: suspend (Map<String, String>) -> Unit): Int =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).build()
            // use closes the response on every exit, early returns and StopStreaming included.
            http.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw HttpClient.HttpStatusException(response.code, url)
                val metrics = StreamMetrics()
                var count = 0
                // count rises after onItem returns, so the item that throws StopStreaming is not
                // counted; stopping on the third object returns 2.
                val step = TimedStreamItemStep(StreamObjectsReader(this@XtreamClient)) { item ->
                    @Suppress("UNCHECKED_CAST")
                    onItem(item as Map<String, String>)
                    count++
                }
                // onBytes gets cumulative raw bytes, which can run ahead of parsed items because
                // the reader buffers.
                JsonReader(InputStreamReader(CountingStream(response.body.byteStream(), onBytes), Charsets.UTF_8)).use { reader ->
                    if (reader.peek() != JsonToken.BEGIN_ARRAY) return@withContext 0
                    reader.beginArray()
                    try {
                        while (reader.hasNext()) {
                            // Non-object elements are skipped whole.
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) step(reader, metrics) else reader.skipValue()
                        }
                    } catch (_: StopStreaming) {
                        return@withContext count
                    }
                }
                // The URL carries the credentials and goes through redactUrl before logging.
                Log.d("XtreamClient", "list ${HttpClient.redactUrl(url)} items=$count readMs=${metrics.parseOrReadMs} callbackMs=${metrics.callbackMs}")
                count
            }
        }

    /**
     * Reports the running total after each bulk read that returned data; end of stream reports
     * nothing.
     */
    private class CountingStream(input: InputStream, private val onBytes: (Long) -> Unit) : FilterInputStream(input) {
        private var total = 0L

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val n = super.read(b, off, len)
            if (n > 0) {
                total += n
                onBytes(total)
            }
            return n
        }
    }

    /**
     * The action is appended raw and the category id encoded, e.g.
     * …&action=get_live_streams&category_id=5; a null action gives the account-info URL.
     */
    private fun api(source: SourceEntity, action: String?, categoryId: String? = null): String =
        "${base(source)}/player_api.php?username=${enc(source.username)}&password=${enc(source.password)}" +
            (action?.let { "&action=$it" } ?: "") + (categoryId?.let { "&category_id=${enc(it)}" } ?: "")

    /**
     * E.g. kind live, id 123, ext ts gives BASE/live/USER/PASS/123.ts, with the id unencoded.
     */
    private fun streamUrl(source: SourceEntity, kind: String, id: String, ext: String) =
        "${base(source)}/$kind/${enc(source.username)}/${enc(source.password)}/$id.$ext"

    private companion object {
        /**
         * Whole words in any case: "Sports fhd" counts as HD, "HDTV" does not.
         */
        val HD = Regex("\\b(HD|FHD|UHD|4K)\\b", RegexOption.IGNORE_CASE)

        /** The server as typed, without a trailing slash or `player_api.php`, with `http://` when no scheme is given. */
        fun base(source: SourceEntity): String {
            val url = source.url.trim().removeSuffix("/").removeSuffix("/player_api.php").removeSuffix("/")
            return if (url.contains("://")) url else "http://$url"
        }

        /**
         * A null value encodes as empty; spaces become + and & becomes %26.
         */
        fun enc(value: String?): String = URLEncoder.encode(value.orEmpty(), "UTF-8")

        fun base64(text: String): String =
            runCatching { String(android.util.Base64.decode(text, android.util.Base64.DEFAULT), Charsets.UTF_8) }.getOrDefault(text)
    }
}

/**
 * Gives episodes without a positive episode number their 1-based position
 * within their season.
 */
fun numberBlankEpisodes(episodes: List<XtEpisode>): List<XtEpisode> {
    val nextPosition = HashMap<Int, Int>()
    return episodes.map { episode ->
        val position = (nextPosition[episode.seasonNumber] ?: 0) + 1
        nextPosition[episode.seasonNumber] = position
        if (episode.episodeNumber > 0) {
            episode
        } else {
            episode.copy(episodeNumber = position)
        }
    }
}

/**
 * Returns the server's time zone id if it is known, else derives a GMT offset
 * (rounded to quarter hours) from the server's local time and its UTC timestamp.
 */
fun xtreamServerTimeZone(name: String?, timeNow: String?, timestampNowSec: Long?): String? {
    // A trimmed name known to TimeZone is returned; an unknown one falls back to the offset.
    name?.trim()?.takeIf { it.isNotEmpty() }?.let { zoneId ->
        if (zoneId in TimeZone.getAvailableIDs()) return zoneId
    }
    if (timeNow.isNullOrBlank() || timestampNowSec == null || timestampNowSec <= 0L) return null
    // Reads the server's local clock strictly as if it were UTC, so its gap to the real timestamp
    // is the zone offset; bad text gives null.
    val localAsUtc = runCatching {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .apply {
                timeZone = TimeZone.getTimeZone("UTC")
                isLenient = false
            }
            .parse(timeNow.trim())
            ?.time
    }.getOrNull() ?: return null
    // E.g. a clock 5 h 28 min behind UTC is -328 min, -21.9 quarters, rounded to -22.
    val quarterHours = Math.round((localAsUtc - timestampNowSec * 1000L).toDouble() / (60_000L * 15L)).toInt()
    // Offsets beyond -12:00 to +14:00 give null.
    if (quarterHours !in -48..56) return null
    val minutes = abs(quarterHours) * 15
    val sign = if (quarterHours < 0) '-' else '+'
    // Continuing, -22 quarters is 330 minutes, written GMT-05:30.
    return "GMT$sign${(minutes / 60).toString().padStart(2, '0')}:${(minutes % 60).toString().padStart(2, '0')}"
}

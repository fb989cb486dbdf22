package tv.own.owntv.core.epg

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.parser.XtreamClient

/** Archive (catch-up) URLs of Xtream and M3U channels for a programme window. */
object CatchupUrl {
    private val PLACEHOLDER = Regex("""\$?\{([A-Za-z]+)(?::([^}]*))?\}""")
    private val XTREAM_LIVE = Regex("""^(https?://[^/]+)/(?:live/)?([^/]+)/([^/]+)/([^/.]+)(?:\.(\w+))?$""")

    /**
     * The archive URL of [programme] on [ch], or null when the channel has no archive or its
     * source can't build one. Times are written in [tz].
     */
    fun forSource(
        ch: ChannelEntity,
        programme: EpgProgrammeEntity,
        src: SourceEntity,
        tz: TimeZone,
        xtream: XtreamClient,
    ): String? {
        if (!ch.catchup) return null
        return when (src.type) {
            SourceType.XTREAM -> {
                val sid = ch.remoteId ?: return null
                val minutes = ((programme.stopMs - programme.startMs + 59_999L) / 60_000L).toInt().coerceAtLeast(1)
                xtream.timeshiftUrl(src, sid, programme.startMs, minutes, tz, "ts")
            }
            SourceType.M3U -> forM3u(
                ch.streamUrl, ch.catchupType, ch.catchupSource, programme.startMs, programme.stopMs, tz,
                ch.catchupCorrectionMin,
            )
            else -> null
        }
    }

    /**
     * An M3U channel's archive URL over [startMs, stopMs), moved by [correctionMin]:
     * - a `catchup-source` template (`{utc}`, `{utcend}`, `{lutc}`, `{duration}`, `{offset}`,
     *   `{Y}{m}{d}{H}{M}{S}`; `{duration:N}` divides by N) replaces the stream URL, or is appended to it for
     *   type `append`;
     * - type `shift`/`timeshift` appends `utc` and `lutc` parameters;
     * - type `flussonic`/`fs` rewrites the stream's file name to its archive form;
     * - type `xc`/`xtream` turns an Xtream-style live URL into its `timeshift` URL.
     * Null when none applies.
     */
    fun forM3u(
        url: String,
        catchupType: String?,
        catchupSource: String?,
        startMs: Long,
        stopMs: Long,
        tz: TimeZone,
        correctionMin: Int,
    ): String? {
        val start = startMs + correctionMin * 60_000L
        val stop = stopMs + correctionMin * 60_000L
        val type = catchupType?.trim()?.lowercase()
        val template = catchupSource?.trim()?.takeIf { it.isNotEmpty() }
        if (template != null) {
            val expanded = expand(template, start, stop, tz)
            return when {
                type == "append" || !expanded.contains("://") -> url + expanded
                else -> expanded
            }
        }
        val startSec = start / 1000L
        return when (type) {
            "shift", "timeshift" -> url + (if ('?' in url) "&" else "?") +
                "utc=$startSec&lutc=${System.currentTimeMillis() / 1000L}"
            "flussonic", "flussonic-hls", "flussonic-ts", "fs" -> {
                val durSec = (stop - start) / 1000L
                val cut = url.lastIndexOf('/')
                if (cut < 0) return null
                val file = url.substring(cut + 1)
                val head = url.substring(0, cut + 1)
                if (file.endsWith(".m3u8") || file.contains(".m3u8?")) {
                    head + file.substringBefore(".m3u8") + "-$startSec-$durSec.m3u8"
                } else {
                    head + "timeshift_abs-$startSec.ts"
                }
            }
            "xc", "xtream" -> {
                val m = XTREAM_LIVE.find(url.substringBefore('?')) ?: return null
                val (host, user, pass, id) = m.destructured
                val minutes = ((stop - start + 59_999L) / 60_000L).coerceAtLeast(1)
                val at = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = tz }.format(Date(start))
                "$host/timeshift/$user/$pass/$minutes/$at/$id.${m.groupValues[5].ifEmpty { "ts" }}"
            }
            else -> null
        }
    }

    /** Fills a `catchup-source` template for [start, stop). */
    private fun expand(template: String, start: Long, stop: Long, tz: TimeZone): String {
        val now = System.currentTimeMillis()
        fun date(pattern: String, at: Long) =
            SimpleDateFormat(pattern, Locale.US).apply { timeZone = tz }.format(Date(at))
        return PLACEHOLDER.replace(template) { m ->
            val name = m.groupValues[1]
            val arg = m.groupValues[2]
            when (name) {
                "utc", "start", "timestamp" -> (start / 1000L).toString()
                "utcend", "end" -> (stop / 1000L).toString()
                "lutc", "now" -> (now / 1000L).toString()
                "duration" -> ((stop - start) / 1000L / (arg.toLongOrNull()?.takeIf { it > 0 } ?: 1L)).toString()
                "offset" -> ((now - start) / 1000L / (arg.toLongOrNull()?.takeIf { it > 0 } ?: 1L)).toString()
                "Y" -> date("yyyy", start)
                "m" -> date("MM", start)
                "d" -> date("dd", start)
                "H" -> date("HH", start)
                "M" -> date("mm", start)
                "S" -> date("ss", start)
                else -> m.value
            }
        }
    }
}

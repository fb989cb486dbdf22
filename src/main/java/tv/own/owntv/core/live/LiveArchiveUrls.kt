package tv.own.owntv.core.live

import android.util.Log
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.CatchupUrl
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.parser.XtreamClient
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.stalker.ReconnectUrlProvider
import tv.own.owntv.core.stalker.StreamUrlResolver

/**
 * Resolves catch-up / timeshift media URLs for live channels: source lookup followed by
 * Xtream / M3U / Stalker URL construction.
 */
class LiveArchiveUrls(
    private val sourceDao: SourceDao,
    private val xtreamClient: XtreamClient,
    private val streamUrlResolver: StreamUrlResolver,
    private val settings: SettingsRepository,
) {
    /**
     * Build a catch-up playback URL for [programme] on [ch] on the IO dispatcher. Stalker
     * sources go through [StreamUrlResolver.resolveCatchup]; other sources use
     * [CatchupUrl.forSource] with the source's catch-up time zone. Returns null when the
     * source/channel can't produce an archive URL or the Stalker resolve fails.
     */
    suspend fun forProgramme(ch: ChannelEntity, programme: EpgProgrammeEntity): String? = withContext(Dispatchers.IO) {
        // A channel whose source no longer exists gets no URL.
        val src = sourceDao.getById(ch.sourceId) ?: return@withContext null
        if (src.type == SourceType.STALKER) {
            val id = ch.remoteId ?: return@withContext null
            runCatching {
                streamUrlResolver.resolveCatchup(src, id, programme.startMs, programme.stopMs)
            }.onFailure { Log.w("OwnTVHome", "Stalker catch-up resolve failed channelId=${ch.id}", it) }.getOrNull()
        } else {
            CatchupUrl.forSource(ch, programme, src, settings.resolveCatchupTimeZone(src), xtreamClient)
        }
    }

    /**
     * For a Stalker channel, a [ReconnectUrlProvider] that re-runs [forProgramme] to get a
     * fresh URL. Returns null for non-Stalker sources.
     */
    suspend fun reconnectFor(ch: ChannelEntity, programme: EpgProgrammeEntity): ReconnectUrlProvider? {
        val type = withContext(Dispatchers.IO) { sourceDao.getById(ch.sourceId)?.type }
        if (type != SourceType.STALKER) return null
        return object : ReconnectUrlProvider {
            /**
             * Each call re-runs forProgramme, including the source lookup, so a source deleted
             * since then yields null.
             */
            override suspend fun freshUrl(): String? = forProgramme(ch, programme)
        }
    }

    /** A resolved timeshift (rewind) stream: the media [url], the [startMs] the timeline should
     *  anchor on, and a [reconnect] provider that re-resolves the same window (only Stalker
     *  sources carry one). */
    data class Timeshift(val url: String, val startMs: Long, val reconnect: ReconnectUrlProvider? = null)

    /**
     * A timeshift media URL starting at [startMs], covering [offsetSec] plus 5 minutes, and
     * the start the rewind timeline should anchor on. The start is floored to the whole
     * minute when [startsOnTheMinute] says the provider serves minute-aligned archives.
     * Returns null when no URL can be built.
     */
    suspend fun forTimeshift(
        ch: ChannelEntity,
        source: SourceEntity,
        startMs: Long,
        offsetSec: Int,
        tz: TimeZone,
    ): Timeshift? {
        // Minute-align when the provider serves minute-aligned archives.
        val alignedStartMs = if (startsOnTheMinute(source.type, ch.catchupType, ch.catchupSource)) {
            // floorMod rounds down even for negative times, e.g. 90_500 becomes 60_000 and -30_000
            // becomes -60_000, so the start never moves past the requested moment.
            startMs - Math.floorMod(startMs, 60_000L)
        } else startMs
        // Stalker URLs are re-resolved for the same window on reconnect; other sources need no provider.
        val reconnect: ReconnectUrlProvider? = if (source.type == SourceType.STALKER) {
            // Captures alignedStartMs, so each reconnect asks for the same window instead of one
            // that drifts forward with the clock.
            object : ReconnectUrlProvider {
                override suspend fun freshUrl(): String? =
                    timeshiftUrl(ch, source, alignedStartMs, offsetSec, tz)
            }
        } else null
        /**
         * The aligned start is returned, not startMs, so the timeline matches where the archive
         * actually begins.
         */
        return timeshiftUrl(ch, source, alignedStartMs, offsetSec, tz)?.let { Timeshift(it, alignedStartMs, reconnect) }
    }

    /** Build the raw timeshift URL for a start moment, or null when the source can't produce one. */
    private suspend fun timeshiftUrl(ch: ChannelEntity, src: SourceEntity, startMs: Long, offsetSec: Int, tz: TimeZone): String? {
        // Integer division drops partial minutes before the 5-minute margin is added, e.g.
        // offsetSec 125 gives 2 + 5 = 7 minutes. The floor of 1 only applies to offsets of -360
        // seconds or less.
        val durMin = (offsetSec / 60 + 5).coerceAtLeast(1)
        return when (src.type) {
            SourceType.XTREAM -> {
                val sid = ch.remoteId ?: return null
                xtreamClient.timeshiftUrl(src, sid, startMs, durMin, tz, "ts")
            }
            SourceType.M3U -> CatchupUrl.forM3u(
                ch.streamUrl,
                ch.catchupType,
                ch.catchupSource,
                startMs,
                startMs + durMin * 60_000L,
                tz,
                ch.catchupCorrectionMin,
            )
            // Stalker: resolve an archive URL for startMs forward by the computed duration.
            SourceType.STALKER -> {
                val id = ch.remoteId ?: return null
                // A failed resolve is logged and returns null, so the caller falls back to no URL
                // instead of an exception.
                runCatching {
                    streamUrlResolver.resolveCatchup(src, id, startMs, startMs + durMin * 60_000L)
                }.onFailure { Log.w("OwnTVHome", "Stalker rewind resolve failed channelId=${ch.id}", it) }.getOrNull()
            }
            else -> null
        }
    }

    companion object {
        /**
         * Whether this provider's archives start on a whole minute: always for Xtream, and for
         * M3U channels with an Xtream-style catch-up type (`xc` / `xtream`) and no
         * catch-up-source template.
         */
        fun startsOnTheMinute(
            type: SourceType,
            catchupType: String?,
            catchupSource: String?,
        ): Boolean = when (type) {
            SourceType.XTREAM -> true
            SourceType.M3U -> {
                // Trimmed and lowercased, so values like " XC " still match.
                val kind = catchupType?.trim()?.lowercase()
                // Alignment applies only when no template is set. A non-blank catchupSource turns
                // it off even for xc or xtream types.
                catchupSource.isNullOrBlank() && (kind == "xc" || kind == "xtream")
            }
            else -> false
        }
    }
}

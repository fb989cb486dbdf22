package tv.own.owntv.core.live

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.own.owntv.core.CoreBuildInfo
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.epg.EpgDedupe
import tv.own.owntv.core.epg.EpgShift
import tv.own.owntv.core.epg.EpgSourceStore

/**
 * Read-model for the EPG guide grid: per-channel rows, multi-channel slices and the slot
 * live at a given instant. Sibling of [LiveEpgReader].
 */
class GuideReader(
    private val epgDao: EpgDao,
    private val epgSourceStore: EpgSourceStore,
    private val sourceDao: SourceDao,
    private val liveEpgReader: LiveEpgReader,
) {
    /**
     * Playlist source ids plus EPG-only source ids, de-duplicated.
     */
    suspend fun guideSourceIds(): List<Long> = withContext(Dispatchers.IO) {
        val playlistSources = sourceDao.allSourceIds()
        // distinct keeps first occurrences, so playlist source ids come before EPG-only ids.
        val epgOnly = epgSourceStore.getAll().map { it.id }
        (playlistSources + epgOnly).distinct()
    }

    /**
     * The guide row for one channel over [from, to): shift-applied and de-duplicated stored
     * rows, or the provider's programmes overlapping the window when nothing is stored.
     */
    suspend fun row(
        channel: ChannelEntity,
        cust: SectionCustomizations,
        globalShiftMinutes: Int,
        from: Long,
        to: Long,
    ): List<EpgProgrammeEntity> = withContext(Dispatchers.IO) {
        // The monotonic clock is used only to time the dev-tools log.
        val startedMs = SystemClock.elapsedRealtime()
        val key = epgKeyOf(channel, cust)
        val shift = EpgShift.minutesFor(cust, channel, globalShiftMinutes)
        // A shifted channel queries the window converted to stored time, then shifts each row
        // back, so callers always get display times.
        val stored = when {
            key == null -> emptyList()
            // No shift: stored times are used as-is.
            shift == 0 -> epgDao.programmeSummariesForChannel(key, from, to)
            else -> epgDao.programmeSummariesForChannel(
                key,
                EpgShift.toStored(from, shift),
                EpgShift.toStored(to, shift),
            ).map { EpgShift.apply(it, shift) }
        }
        // An empty stored result, including a channel with no EPG key, falls through to the
        // provider's programmes.
        if (stored.isNotEmpty()) {
            val collapsed = EpgDedupe.collapse(stored)
            if (CoreBuildInfo.devTools) {
                Log.i(
                    "OwnTVPerf",
                    "guide_row source=stored channelId=${channel.id} key=$key shift=$shift " +
                        "rows=${stored.size} collapsed=${collapsed.size} " +
                        "totalMs=${SystemClock.elapsedRealtime() - startedMs}",
                )
            }
            return@withContext collapsed
        }
        val rows = liveEpgReader.providerProgrammes(channel, cust, globalShiftMinutes)
            .filter { it.stopMs > from && it.startMs < to }
        if (CoreBuildInfo.devTools) {
            Log.i(
                "OwnTVPerf",
                "guide_row source=provider channelId=${channel.id} key=$key shift=$shift " +
                    "rows=${rows.size} " +
                    "totalMs=${SystemClock.elapsedRealtime() - startedMs}",
            )
        }
        rows
    }

    /**
     * Programme rows for several channels over one [from, to) window. Keys are queried in
     * chunks; de-duplication is applied per channel and shift offsets per shift group.
     * Channels with no stored programmes are omitted.
     */
    suspend fun slice(
        channels: List<ChannelEntity>,
        cust: SectionCustomizations,
        globalShiftMinutes: Int,
        from: Long,
        to: Long,
    ): Map<Long, List<EpgProgrammeEntity>> = withContext(Dispatchers.IO) {
        // An empty channel list returns without touching the database.
        if (channels.isEmpty()) return@withContext emptyMap()
        val keyedChannels = channels.mapNotNull { channel ->
            val key = epgKeyOf(channel, cust) ?: return@mapNotNull null
            Triple(channel.id, key, EpgShift.minutesFor(cust, channel, globalShiftMinutes))
        }
        // When no channel has an EPG key, no query runs and the result is empty.
        if (keyedChannels.isEmpty()) return@withContext emptyMap()

        val startedMs = SystemClock.elapsedRealtime()
        var chunks = 0
        var rowsRead = 0
        val collected = HashMap<Long, List<EpgProgrammeEntity>>()
        // One batch of queries per distinct shift; the window is converted to stored time
        // per group and each channel's rows are shifted back below.
        keyedChannels.groupBy { it.third }.forEach { (shift, group) ->
            val rows = ArrayList<EpgProgrammeEntity>()
            // Keys shared by several channels are queried once, at most SQLITE_MAX_VARIABLES_SAFE
            // per query; for example 950 distinct keys take three queries of 400, 400 and 150.
            group.map { it.second }.distinct().chunked(SQLITE_MAX_VARIABLES_SAFE).forEach { keys ->
                chunks++
                val part = epgDao.programmeSummariesForChannels(
                    keys,
                    EpgShift.toStored(from, shift),
                    EpgShift.toStored(to, shift),
                )
                rowsRead += part.size
                rows.addAll(part)
            }
            // Rows are matched back by their EPG key, so channels that share a key and a shift get
            // the same rows.
            val grouped = rows.groupBy { it.epgChannelId }
            group.forEach { (channelId, key, _) ->
                grouped[key]?.takeIf { it.isNotEmpty() }?.let {
                    // Duplicates are collapsed while times are still stored times; the shift is
                    // applied afterwards to the collapsed list.
                    collected[channelId] = EpgShift.apply(EpgDedupe.collapse(it), shift)
                }
            }
        }
        // Rebuild in caller order so the map iterates like [channels] (deterministic).
        val out = LinkedHashMap<Long, List<EpgProgrammeEntity>>(collected.size)
        // Only channels that received rows appear, in the order of channels.
        channels.forEach { channel -> collected[channel.id]?.let { out[channel.id] = it } }
        if (CoreBuildInfo.devTools) {
            Log.i(
                "OwnTVPerf",
                "guide_slice channels=${channels.size} keys=${keyedChannels.map { it.second }.distinct().size} " +
                    "shiftGroups=${keyedChannels.groupBy { it.third }.size} chunks=$chunks " +
                    "rows=$rowsRead answered=${out.size} spanH=${(to - from) / 3_600_000L} " +
                    "totalMs=${SystemClock.elapsedRealtime() - startedMs}",
            )
        }
        out
    }

    /**
     * The slot live at [atMs] per channel, from a slice over [atMs, atMs + lookAheadMs).
     * With [providerFallback], channels without a stored slot use the provider's programmes.
     */
    suspend fun onNow(
        channels: List<ChannelEntity>,
        cust: SectionCustomizations,
        globalShiftMinutes: Int,
        atMs: Long,
        lookAheadMs: Long,
        providerFallback: Boolean = false,
    ): Map<Long, GuideSlot> {
        val slices = slice(channels, cust, globalShiftMinutes, atMs, atMs + lookAheadMs)
        val out = HashMap<Long, GuideSlot>(slices.size)
        slices.forEach { (channelId, rows) ->
            guideSlotAt(rows, atMs)?.let { out[channelId] = it }
        }
        // The fallback also covers channels whose slice had rows but none live at atMs. It calls
        // the provider once per such channel, not in batches.
        if (!providerFallback) return out
        // Channels without a stored slot fall back to the provider's programmes.
        channels.forEach { channel ->
            if (channel.id !in out) {
                guideSlotAt(liveEpgReader.providerProgrammes(channel, cust, globalShiftMinutes), atMs)
                    ?.let { out[channel.id] = it }
            }
        }
        return out
    }

    /**
     * Description for one programme; null when missing or when the lookup fails.
     */
    suspend fun description(programmeId: Long): String? = withContext(Dispatchers.IO) {
        // Any exception thrown by the lookup yields null, the same as a missing description.
        runCatching { epgDao.programmeDescription(programmeId) }.getOrNull()
    }

    private companion object {
        // Maximum number of keys bound in one query.
        const val SQLITE_MAX_VARIABLES_SAFE = 400
    }
}

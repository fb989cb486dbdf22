package tv.own.owntv.core.live

import android.os.SystemClock
import android.util.Log
import java.util.Locale
import tv.own.owntv.core.CoreBuildInfo
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.epg.EpgShift
import tv.own.owntv.core.parser.XtEpgEntry

/**
 * "Now playing" programme for whole channel groups at once. Channels are keyed by
 * their matched EPG id and grouped by shift. Each shift bucket's distinct keys are
 * queried from the stored EPG in chunks of up to 400. Channels with no stored
 * programme at that moment fall back to [cachedNow].
 */
suspend fun LiveEpgReader.nowProgrammesFor(
    channels: List<ChannelEntity>,
    cust: SectionCustomizations,
    globalShiftMinutes: Int,
): Map<Long, XtEpgEntry> {
    if (channels.isEmpty()) return emptyMap()
    val now = System.currentTimeMillis()
    val sources = epgSourceStore.getAll()
    val scope = (sourceDao.allSourceIds() + sources.map { it.id }).distinct()

    val keyed = channels.mapNotNull { ch ->
        val epgKey = cust.epgMatchResolver.epgIdFor(ch) ?: ch.epgChannelId
        // A blank or missing id leaves the channel unkeyed, so it can only be filled from the
        // cache below.
        val key = epgKey?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
            ?: return@mapNotNull null
        Triple(ch.id, key, EpgShift.minutesFor(cust, ch, globalShiftMinutes))
    }
    if (keyed.isEmpty()) return channels.mapNotNull { ch -> cachedNow(ch.id, now)?.let { ch.id to it } }.toMap()

    val t0 = SystemClock.elapsedRealtime()
    var queries = 0
    val out = HashMap<Long, XtEpgEntry>()
    for ((shiftMin, group) in keyed.groupBy { it.third }) {
        val shiftMs = shiftMin * 60_000L
        val q = EpgShift.toStored(now, shiftMin)
        // Each chunk of up to 400 distinct keys is one query; the window [q, q+1) asks only for
        // programmes covering the instant q.
        val rows = group.map { it.second }.distinct().chunked(400).flatMap { chunk ->
            queries++
            epgDao.programmeSummariesForChannels(chunk, q, q + 1L)
        }
        val rowsByKey = rows.groupBy { it.epgChannelId }
        for ((id, k, _) in group) {
            // Programme airing at the (stored-space) query instant.
            val p = rowsByKey[k]?.firstOrNull { it.startMs <= q && q < it.stopMs } ?: continue
            // Stored times are shifted back into wall-clock time, so a 60-minute shift adds
            // 3,600,000 ms to both start and stop.
            out[id] = XtEpgEntry(p.title, null, p.startMs + shiftMs, p.stopMs + shiftMs)
        }
    }
    val fromDb = out.size
    // The cache fills only channels the stored EPG did not cover, so stored rows always take
    // precedence.
    for (ch in channels) {
        if (ch.id in out) continue
        val p = cachedNow(ch.id, now) ?: continue
        out[ch.id] = p
    }
    if (CoreBuildInfo.devTools) Log.i(
        "OwnTVPerf",
        "live_nowplaying channels=${channels.size} keyed=${keyed.size} keys=${keyed.map { it.second }.distinct().size} " +
            "chunks=$queries fromStored=$fromDb fromCache=${out.size - fromDb} " +
            "totalMs=${SystemClock.elapsedRealtime() - t0}",
    )
    return out
}

package tv.own.owntv.core.live

import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.epg.EpgShift

/**
 * Catch-up programmes for a channel that started up to now, newest first
 * and already shifted for the channel. Empty when the channel has no catch-up.
 */
suspend fun LiveEpgReader.catchupProgrammes(
    ch: ChannelEntity,
    cust: SectionCustomizations,
    liveSourceIds: List<Long>,
    globalShiftMinutes: Int,
): List<EpgProgrammeEntity> {
    if (!ch.catchup) return emptyList()
    val epgKey =
        (cust.epgMatchResolver.epgIdFor(ch) ?: ch.epgChannelId)
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotEmpty() }
            ?: return emptyList()
    val now = System.currentTimeMillis()
    // Zero or negative catchupDays falls back to 7 days; 3 days gives 259,200,000 ms.
    val days = ch.catchupDays.takeIf { it > 0 } ?: 7
    // Catch-up window, capped at 7 days
    val retentionMs = (days * 24L * 60L * 60L * 1000L).coerceAtMost(604_800_000L)
    val sourceIds = liveSourceIds + epgSourceStore.getAll().map { it.id }
    val shift = EpgShift.minutesFor(cust, ch, globalShiftMinutes)
    // The query runs in stored time, so now is converted first and each result is shifted back at
    // the end.
    val now2 = EpgShift.toStored(now, shift)
    val raw = epgDao.programmesForChannel(epgKey, now2 - retentionMs, now2 + 3_600_000L)
    // The extra hour is filtered out: only started programmes remain, newest first, at most 80.
    return raw
        .filter { it.startMs <= now2 }
        .sortedByDescending { it.startMs }
        .take(80)
        .map { EpgShift.apply(it, shift) }
}

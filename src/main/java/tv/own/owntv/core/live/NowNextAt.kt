/*
 * Finds the programmes playing at and just after a given instant for one channel. The instant is
 * moved into stored EPG time by the channel's shift, both programmes are looked up, and the
 * results are shifted back.
 */
package tv.own.owntv.core.live

import kotlinx.coroutines.flow.first

import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.epg.EpgShift

/**
 * Now + next at an arbitrary instant [atMs], shifted per channel.
 * Null when neither programme is known.
 */
suspend fun LiveEpgReader.nowNextAt(
    cust: SectionCustomizations,
    ch: ChannelEntity,
    globalShiftMinutes: Int,
    atMs: Long,
): EpgNowNext? {
    // A missing or blank key, after trimming, returns null.
    val epgKey =
        (cust.epgMatchResolver.epgIdFor(ch) ?: ch.epgChannelId)
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotEmpty() }
            ?: return null
    val shift = EpgShift.minutesFor(cust, ch, globalShiftMinutes)
    val now = EpgShift.toStored(atMs, shift)
    val current = epgDao.nowPlaying(epgKey, now)
    val list = epgDao.upcoming(epgKey, now, 4).first()
    // With no current programme the comparison falls back to 0, so the first upcoming entry is
    // taken.
    val next = list.firstOrNull { it.startMs > (current?.startMs ?: 0L) }
    if (current == null && next == null) return null
    fun shifted(e: EpgProgrammeEntity, shift: Int) = toXt(EpgShift.apply(e, shift))
    return EpgNowNext(current?.let { shifted(it, shift) }, next?.let { shifted(it, shift) })
}

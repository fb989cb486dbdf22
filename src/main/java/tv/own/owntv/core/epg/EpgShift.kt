package tv.own.owntv.core.epg

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity

/**
 * Guide time shift: stored programme times plus the shift give display times. A channel's own
 * shift (minutes in [SectionCustomizations.epgShifts] under its [CustomizeKeys.channel] key)
 * replaces the global one.
 */
object EpgShift {
    fun minutesFor(cust: SectionCustomizations, ch: ChannelEntity, globalShiftMinutes: Int): Int =
        cust.epgShifts[CustomizeKeys.channel(ch)]?.toIntOrNull() ?: globalShiftMinutes

    /** A display instant converted to stored time. */
    fun toStored(displayMs: Long, shiftMinutes: Int): Long = displayMs - shiftMinutes * 60_000L

    /** [programme] with display times. */
    fun apply(programme: EpgProgrammeEntity, shiftMinutes: Int): EpgProgrammeEntity =
        if (shiftMinutes == 0) programme
        else programme.copy(
            startMs = programme.startMs + shiftMinutes * 60_000L,
            stopMs = programme.stopMs + shiftMinutes * 60_000L,
        )

    fun apply(programmes: List<EpgProgrammeEntity>, shiftMinutes: Int): List<EpgProgrammeEntity> =
        if (shiftMinutes == 0) programmes else programmes.map { apply(it, shiftMinutes) }
}

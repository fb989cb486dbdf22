package tv.own.owntv.core.epg

import tv.own.owntv.core.database.entity.EpgProgrammeEntity

/** One channel's programmes read from several guide feeds, collapsed to one line. */
object EpgDedupe {
    /** Sorted by start; of the programmes starting at one instant the first read is kept. */
    fun collapse(programmes: List<EpgProgrammeEntity>): List<EpgProgrammeEntity> =
        if (programmes.size < 2) programmes else programmes.sortedBy { it.startMs }.distinctBy { it.startMs }
}

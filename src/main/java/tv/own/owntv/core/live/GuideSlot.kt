package tv.own.owntv.core.live

import tv.own.owntv.core.database.entity.EpgProgrammeEntity

/** The programme airing at one instant of a guide row, and the one after it. */
data class GuideSlot(val now: EpgProgrammeEntity, val next: EpgProgrammeEntity?)

/** The slot of [rows] (sorted or not) airing at [atMs]; null when nothing covers that instant. */
fun guideSlotAt(rows: List<EpgProgrammeEntity>, atMs: Long): GuideSlot? {
    val sorted = rows.sortedBy { it.startMs }
    val i = sorted.indexOfFirst { it.startMs <= atMs && atMs < it.stopMs }
    if (i < 0) return null
    return GuideSlot(sorted[i], sorted.getOrNull(i + 1))
}

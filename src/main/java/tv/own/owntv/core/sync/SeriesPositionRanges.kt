package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.SeriesDao

/**
 * Applies sort-order range shifts for a source, passing the ranges' bounds and deltas as
 * parallel lists.
 */
internal suspend fun SeriesDao.applyPositionRanges(sourceId: Long, ranges: List<PositionRange>) =
    applyPositionRanges(
        sourceId,
        ranges.map { it.fromSortOrder },
        ranges.map { it.toSortOrder },
        ranges.map { it.delta },
    )

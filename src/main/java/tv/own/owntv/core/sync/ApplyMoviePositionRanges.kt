package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.MovieDao

// The DAO takes the ranges as three parallel lists: start, end and shift of each range.
internal suspend fun applyMoviePositionRanges(
    movieDao: MovieDao,
    source: Long,
    ranges: List<PositionRange>,
) {
    // Mapping one list three times keeps index i of every list on range i.
    movieDao.applyPositionRanges(
        source,
        ranges.map { it.fromSortOrder },
        ranges.map { it.toSortOrder },
        ranges.map { it.delta },
    )
}

package tv.own.owntv.features.home

import tv.own.owntv.core.home.TrendingHomeItem

/**
 * Re-checks a trending item against the database. Returns the item with the
 * current entity, or null when the entity is gone or its source no longer
 * matches the item's snapshot.
 */
internal suspend fun HomeViewModel.revalidateTrendingItem(
    item: TrendingHomeItem,
): TrendingHomeItem? = when (item) {
    is TrendingHomeItem.Movie -> movieDao.getById(item.movie.id)
        ?.takeIf { it.sourceId == item.snapshot.sourceId }
        ?.let { item.copy(movie = it) }
    is TrendingHomeItem.Series -> seriesDao.getSeriesById(item.series.id)
        ?.takeIf { it.sourceId == item.snapshot.sourceId }
        ?.let { item.copy(series = it) }
}

package tv.own.owntv.core.home

import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.TrendingItemEntity

/** A trending title of the home row: the playlist's movie or series, with the trending row it was published as. */
sealed interface TrendingHomeItem {
    val snapshot: TrendingItemEntity

    data class Movie(val movie: MovieEntity, override val snapshot: TrendingItemEntity) : TrendingHomeItem
    data class Series(val series: SeriesEntity, override val snapshot: TrendingItemEntity) : TrendingHomeItem
}

package tv.own.owntv.core.database.entity

import androidx.room.Entity

/**
 * One provider title that matched a trending title of the metadata service: the movie or series ([contentType],
 * [contentId]) with the trending data it is shown with. A trending title a provider has in several versions has one
 * row per version; [position] orders the versions of a title as they were found.
 */
@Entity(tableName = "trending_items", primaryKeys = ["contentType", "contentId"])
data class TrendingItemEntity(
    val contentType: String,
    val contentId: Long,
    val sourceId: Long,
    val tmdbId: Long,
    val trendingRank: Int,
    val position: Int,
    val localizedTitle: String,
    val canonicalTitle: String,
    val backdropPath: String? = null,
    val trailerKey: String? = null,
    /** The version's [tv.own.owntv.core.trending.AdvertisedQuality] name. */
    val advertisedQuality: String,
) {
    companion object {
        const val MOVIE = "MOVIE"
        const val SERIES = "SERIES"
    }
}

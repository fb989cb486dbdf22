/*
 * Holds optional cached metadata for trending details alongside the tmdbWins flag.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.database.entity.MetadataCacheEntity

data class TrendingDetailsMetadata(
    val cache: MetadataCacheEntity?,
    val tmdbWins: Boolean,
)

/*
 * Singleton function that reads a series entity's poster URL, which may be null.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.database.entity.SeriesEntity

internal object SeriesPosterUrl : (SeriesEntity) -> String? {
    override fun invoke(s: SeriesEntity): String? = s.posterUrl
}

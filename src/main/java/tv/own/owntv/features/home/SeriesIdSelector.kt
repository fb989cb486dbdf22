/*
 * Function object that maps a series entity to its id.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.database.entity.SeriesEntity

internal object SeriesIdSelector : (SeriesEntity) -> Long {
    override operator fun invoke(s: SeriesEntity): Long = s.id
}

/*
 * Function object that maps a series entity to its name.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.database.entity.SeriesEntity

internal object SeriesNameSelector : (SeriesEntity) -> String {
    override operator fun invoke(s: SeriesEntity): String = s.name
}

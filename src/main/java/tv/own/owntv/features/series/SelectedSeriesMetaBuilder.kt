/*
 * Pairs a series with a tick; the result is never actually null.
 */
package tv.own.owntv.features.series

import tv.own.owntv.core.database.entity.SeriesEntity

internal class SelectedSeriesMetaBuilder {
    operator fun invoke(entity: SeriesEntity, tick: Long): Pair<SeriesEntity, Long>? =
        entity to tick
}

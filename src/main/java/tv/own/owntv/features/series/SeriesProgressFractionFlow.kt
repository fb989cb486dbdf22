/*
 * Each collection collects the upstream series progress rows once, and every list arrives as a map
 * from seriesId to watched fraction.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.dao.SeriesProgressRow

class SeriesProgressFractionFlow(
    private val upstream: Flow<List<SeriesProgressRow>>,
) : Flow<Map<Long, Float>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, Float>>) {
        upstream.collect(SeriesProgressFractionCollector(collector))
    }
}

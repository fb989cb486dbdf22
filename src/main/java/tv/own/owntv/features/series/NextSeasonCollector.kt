/*
 * Calls continueToNextSeason on the model once for every Unit the flow emits.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector

class NextSeasonCollector(private val model: SeriesViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        model.continueToNextSeason()
    }
}

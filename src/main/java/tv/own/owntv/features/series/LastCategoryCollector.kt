/*
 * Saves each emitted category key, serialized, as the last series category, but only while the
 * model has no locked key.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.serialize

class LastCategoryCollector(private val model: SeriesViewModel) : FlowCollector<LiveKey> {
    override suspend fun emit(value: LiveKey) {
        if (model.lockedKey == null) {
            model.settings.setLastSeriesCategory(serialize(value))
        }
    }
}

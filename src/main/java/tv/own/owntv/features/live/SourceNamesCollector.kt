package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector

class SourceNamesCollector<T>(
    private val downstream: FlowCollector<Map<Long, String>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values that are not Ctx throw ClassCastException.
        val names = (value as LiveViewModel.Ctx).sourceNames
        // Source names are only worth showing when more than one source is active
        val shownNames = if (names.size > 1) names else emptyMap()
        // A single source yields an empty map, the same as no sources.
        downstream.emit(shownNames)
    }
}

package tv.own.owntv.features.epg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Recordings of the given source, or an empty list for a negative source id. */
class EpgViewModelSpecialFlatMapLatest1(private val viewModel: EpgViewModel) :
    suspend (FlowCollector<List<EpgEntry>>, Long) -> Unit {
    override suspend fun invoke(collector: FlowCollector<List<EpgEntry>>, value: Long) {
        // Negative ids emit one empty list and complete, so downstream still receives a value
        // without querying recordings.
        val flow: Flow<List<EpgEntry>> =
            if (value < 0L) flowOf(emptyList()) else viewModel.recordings.observe(value)
        collector.emitAll(flow)
    }
}

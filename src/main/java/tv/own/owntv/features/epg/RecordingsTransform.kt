package tv.own.owntv.features.epg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.database.entity.RecordingEntity

/** Recordings of the given source, or an empty list for a negative source id. */
class RecordingsTransform(private val viewModel: EpgViewModel) :
    suspend (FlowCollector<List<RecordingEntity>>, Long) -> Unit {
    override suspend fun invoke(collector: FlowCollector<List<RecordingEntity>>, value: Long) {
        // Negative ids emit one empty list and complete, so downstream still receives a value
        // without querying recordings.
        val flow: Flow<List<RecordingEntity>> =
            if (value < 0L) flowOf(emptyList()) else viewModel.recordings.observe(value)
        collector.emitAll(flow)
    }
}

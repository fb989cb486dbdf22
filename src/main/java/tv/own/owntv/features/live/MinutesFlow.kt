package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a [Long] milliseconds value to whole minutes, or `null` when the
 * input is `null`.
 */
class MinutesFlow(
    private val upstream: Flow<Long?>,
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        // Integer division truncates, so 119_999 ms gives 1 minute.
        upstream.collect { v -> collector.emit(v?.div(60_000L)) }
    }
}

package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.dao.SeriesProgressRow

internal class SeriesProgressFractionCollector(
    private val downstream: FlowCollector<Map<Long, Float>>,
) : FlowCollector<List<SeriesProgressRow>> {
    override suspend fun emit(value: List<SeriesProgressRow>) {
        // Zero durations are dropped before dividing. For example, 30000 of 60000 ms gives 0.5,
        // while 95000 of 100000 ms is excluded. When a seriesId repeats, the later row wins.
        val map = value
            // Keep only rows with a known duration that are watched to less than 95%.
            .filter { it.durationMs > 0 && it.positionMs < (it.durationMs * 0.95f).toLong() }
            .associate { it.seriesId to (it.positionMs.toFloat() / it.durationMs.toFloat()) }
        downstream.emit(map)
    }
}

package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.database.entity.DownloadEntity

// Adapts a flow of download rows into a map of movie downloads keyed by item id.
class MoviesDownloadMapFlow(private val source: Flow<List<DownloadEntity>>) : Flow<Map<Long, DownloadEntity>> {
    /**
     * Each collection subscribes to the source again, so every collector gets its own mapping.
     */
    override suspend fun collect(collector: FlowCollector<Map<Long, DownloadEntity>>) = source.collect(MoviesDownloadMapCollector(collector))
}

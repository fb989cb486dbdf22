/*
 * Adapts a flow of download lists into a flow of maps: each collection wraps the downstream
 * collector in SeriesDownloadsMapCollector, which converts every list.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.DownloadEntity

class SeriesDownloadsMap(private val upstream: Flow<List<DownloadEntity>>) : Flow<Map<Long, DownloadEntity>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, DownloadEntity>>) {
        upstream.collect(SeriesDownloadsMapCollector(collector))
    }
}

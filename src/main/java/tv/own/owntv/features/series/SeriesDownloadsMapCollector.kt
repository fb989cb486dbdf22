/*
 * Every upstream list produces exactly one downstream map, so an empty or episode-free list still
 * emits an empty map.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.MediaType

// Keeps only episode downloads and keys them by their item id.
class SeriesDownloadsMapCollector(private val downstream: FlowCollector<Map<Long, DownloadEntity>>) : FlowCollector<List<DownloadEntity>> {
    override suspend fun emit(value: List<DownloadEntity>) {
        val filtered = value.filter { it.mediaType == MediaType.EPISODE }
        val map = LinkedHashMap<Long, DownloadEntity>()
        // If two downloads share an item id, the later one wins, and the key keeps its first
        // insertion position.
        filtered.forEach { download ->
            map[download.itemId] = download
        }
        downstream.emit(map)
    }
}

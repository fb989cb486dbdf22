/*
 * Narrows each emitted download list to movie rows and forwards them downstream as a map keyed by
 * item id.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.MediaType

class MoviesDownloadMapCollector(private val collector: FlowCollector<Map<Long, DownloadEntity>>) : FlowCollector<List<DownloadEntity>> {
    /**
     * If two movie rows share an item id, associateBy keeps the later row.
     */
    override suspend fun emit(value: List<DownloadEntity>) = collector.emit(value.filter { it.mediaType == MediaType.MOVIE }.associateBy { it.itemId })
}

/*
 * Turns each emitted list of downloads into the file paths of entries with data on disk, and
 * passes one path list on for each input list.
 */
package tv.own.owntv.features.downloads

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.DownloadStatus

class DownloadPathsCollector(
    private val downstream: FlowCollector<List<String>>,
) : FlowCollector<List<DownloadEntity>> {
    override suspend fun emit(value: List<DownloadEntity>) {
        // Resumable entries count only once a byte is downloaded; an empty input list still emits
        // an empty path list.
        val paths = value
            .filter { it.status == DownloadStatus.COMPLETED || (it.status in RESUMABLE && it.downloadedBytes > 0L) }
            .map { it.filePath }
        downstream.emit(paths)
    }
}

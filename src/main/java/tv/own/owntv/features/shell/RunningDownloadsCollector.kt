/*
 * Passes each download list on to a wrapped collector with only its RUNNING entries kept.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.DownloadStatus

internal class RunningDownloadsCollector(
    private val downstream: FlowCollector<List<DownloadEntity>>,
) : FlowCollector<List<DownloadEntity>> {
    override suspend fun emit(
        value: List<DownloadEntity>,
    ) {
        // A list with no running item is still forwarded, as an empty list.
        val runningItems =
            value.filter { item -> item.status == DownloadStatus.RUNNING }
        downstream.emit(runningItems)
    }
}

/*
 * Wraps an upstream download-list flow so each collection routes its values through a fresh
 * RunningDownloadsCollector, emitting only running downloads.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.DownloadEntity

internal class RunningDownloadsFlow(
    private val upstream: Flow<List<DownloadEntity>>,
) : Flow<List<DownloadEntity>> {
    override suspend fun collect(
        collector: FlowCollector<List<DownloadEntity>>,
    ) {
        upstream.collect(
            RunningDownloadsCollector(collector),
        )
    }
}

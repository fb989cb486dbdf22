package tv.own.owntv.features.downloads

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.DownloadEntity

// Maps each list of downloads to the file paths of the entries that have data
// on disk: completed ones, and resumable ones with at least one downloaded byte.
class DownloadPathsFlow(
    private val upstream: Flow<List<DownloadEntity>>,
) : Flow<List<String>> {
    /**
     * Each collect starts a new collection of upstream, mapping every list before it reaches the
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(
            DownloadPathsCollector(
                downstream = collector,
            )
        )
    }
}

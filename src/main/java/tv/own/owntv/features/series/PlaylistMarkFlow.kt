/*
 * Presents a flow of active-profile sources as a flow of playlist-mark maps by running each
 * upstream value through a PlaylistMarkCollector.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.repository.ActiveProfileSources
import tv.own.owntv.core.ui.stage.PlaylistMark

class PlaylistMarkFlow(
    private val flow:
        Flow<ActiveProfileSources>
) : Flow<Map<Long, PlaylistMark>> {

    override suspend fun collect(
        collector:
            FlowCollector<
                Map<Long, PlaylistMark>
                >
    ) {
        // One map goes out per upstream value, including empty maps when fewer than two series
        // sources exist.
        flow.collect(
            PlaylistMarkCollector(
                collector
            )
        )
    }
}

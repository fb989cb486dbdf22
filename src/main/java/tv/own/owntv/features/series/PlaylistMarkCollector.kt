/*
 * Turns each update of the active profile's sources into a map from source id to PlaylistMark and
 * emits that map downstream.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.repository.ActiveProfileSources
import tv.own.owntv.core.ui.stage.PlaylistMark

class PlaylistMarkCollector(
    private val downstream: FlowCollector<Map<Long, PlaylistMark>>
) : FlowCollector<ActiveProfileSources> {

    override suspend fun emit(value: ActiveProfileSources) {

        // Playlist marks are only needed when series come from more than one source
        val map: Map<Long, PlaylistMark> =
            if (value.seriesSourceIds.size < 2) {
                emptyMap()
            } else {

                buildMap {

                    // Every entry in sources gets a mark, not only the ids in seriesSourceIds. The
                    // index is the source's position in that list, and a repeated id keeps the
                    // mark put last.
                    value.sources.forEachIndexed { index, source ->

                        put(
                            source.id,
                            PlaylistMark.of(
                                source.name,
                                index
                            )
                        )
                    }
                }
            }

        downstream.emit(map)
    }
}

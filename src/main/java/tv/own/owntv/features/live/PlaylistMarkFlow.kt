package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.repository.ActiveProfileSources
import tv.own.owntv.core.ui.stage.PlaylistMark

/**
 * Maps an [ActiveProfileSources] emission into a map of source id to
 * [PlaylistMark], built from each source's name and position.
 *
 * Returns an empty map when fewer than two live sources are active.
 */
class PlaylistMarkFlow(
    private val upstream: Flow<ActiveProfileSources>,
) : Flow<Map<Long, PlaylistMark>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, PlaylistMark>>) {
        upstream.collect { sources ->
            val out =
                if (sources.liveSourceIds.size < 2) {
                    emptyMap()
                } else {
                    // Index is the position in sources, not among the live ids; if an id appears
                    // twice, toMap keeps the later entry.
                    sources.sources
                        .mapIndexed { index, source ->
                            source.id to PlaylistMark.of(source.name, index)
                        }.toMap()
                }
            // Emits even when the map is empty, so each upstream value yields exactly one map.
            collector.emit(out)
        }
    }
}

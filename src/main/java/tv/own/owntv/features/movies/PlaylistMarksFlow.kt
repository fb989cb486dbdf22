package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.repository.ActiveProfileSources
import tv.own.owntv.core.ui.stage.PlaylistMark

/**
 * Playlist marks keyed by source id. Empty when fewer than two movie sources are active;
 * otherwise one mark per source, built from its name and its position in the source list.
 */
internal class PlaylistMarksFlow(
    private val source: Flow<ActiveProfileSources>,
) : Flow<Map<Long, PlaylistMark>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, PlaylistMark>>) {
        // The count check uses movie source ids, but marks cover every source, so idx is the
        // position in the full list. A repeated id keeps its last mark.
        source.collect { sources ->
            collector.emit(
                if (sources.movieSourceIds.size < 2) emptyMap()
                else sources.sources.mapIndexed { idx, s -> s.id to PlaylistMark.of(s.name, idx) }.toMap(),
            )
        }
    }
}

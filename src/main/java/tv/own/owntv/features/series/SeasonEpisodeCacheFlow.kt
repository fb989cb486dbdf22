/*
 * Emits a season's episode metadata in one or two steps. First it emits what the view model's
 * metadata reports as cached. Then, only when that covers fewer entries than episodes, it emits a
 * resolved map. seasonEpisodeMetaFlow runs this inside a cold flow, so each collection repeats it.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.SeriesEntity

internal class SeasonEpisodeCacheFlow(
    private val pair: Pair<SeriesEntity, List<EpisodeEntity>>?,
    private val model: SeriesViewModel,
) {
    suspend operator fun invoke(collector: FlowCollector<Map<Long, MetadataCacheEntity>>) {
        // A missing pair or empty season still emits one empty map, so collectors always receive a
        // value.
        if (pair == null || pair.second.isEmpty()) {
            collector.emit(emptyMap())
            return
        }
        val series = pair.first
        val eps = pair.second
        val cached = runCatching { model.metadata.cachedSeasonEpisodes(series, eps) }
            .getOrElse { emptyMap() }
        collector.emit(cached)
        // Only counts are compared: for example, 8 cached entries for 8 episodes skips resolving.
        if (cached.size >= eps.size) return
        // Not everything is cached yet: wait a second, then resolve the season.
        delay(1000L)
        // If resolving throws, the cached map is emitted again.
        val resolved = runCatching { model.metadata.resolveSeasonEpisodes(series, eps) }
            .getOrElse { cached }
        collector.emit(resolved)
    }
}

/** The season's episode metadata as [SeasonEpisodeCacheFlow] emits it, as a flow. */
internal fun seasonEpisodeMetaFlow(pair: Pair<SeriesEntity, List<EpisodeEntity>>?, model: SeriesViewModel): Flow<Map<Long, MetadataCacheEntity>> =
    flow { SeasonEpisodeCacheFlow(pair, model)(this) }

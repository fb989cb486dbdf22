package tv.own.owntv.features.series

import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.SourceEntity

/**
 * Captures one source and episode so the resolver is called later with the episode's own stream
 * URL and number.
 */
internal class EpisodeStreamLookup(
    private val model: SeriesViewModel,
    private val source: SourceEntity,
    private val ep: EpisodeEntity,
) {
    // Resolves the playable URL for the episode through the source's resolver.
    suspend fun resolveStreamUrl(): String = model.streamUrlResolver.resolve(
        source,
        ep.streamUrl,
        true,
        ep.episodeNumber,
    )
}

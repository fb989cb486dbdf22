package tv.own.owntv.features.series

import tv.own.owntv.core.content.EpisodeOrder
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.SeriesEntity

internal class SeasonEpisodeMetaBuilder {
    operator fun invoke(
        entity: SeriesEntity?,
        season: Int,
        eps: List<EpisodeEntity>,
        tick: Long,
    ): Pair<SeriesEntity, List<EpisodeEntity>>? {
        // No series means no result, whatever the episodes.
        if (entity == null) return null
        // Prefer the requested season; when the episodes don't include it,
        // fall back to the opening season, or keep the requested one when
        // there is none.
        val available = eps.map { it.seasonNumber }.distinct()
        val effective = when {
            season in available -> season
            else -> EpisodeOrder.openingSeason(available) ?: season
        }
        // Can be empty, for example when eps itself is empty.
        val filtered = eps.filter { it.seasonNumber == effective }
        return entity to filtered
    }
}

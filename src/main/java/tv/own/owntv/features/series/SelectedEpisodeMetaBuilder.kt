/*
 * Pairs an episode with a tick; the result is never actually null.
 */
package tv.own.owntv.features.series

import tv.own.owntv.core.database.entity.EpisodeEntity

internal class SelectedEpisodeMetaBuilder {
    operator fun invoke(entity: EpisodeEntity, tick: Long): Pair<EpisodeEntity, Long>? =
        entity to tick
}

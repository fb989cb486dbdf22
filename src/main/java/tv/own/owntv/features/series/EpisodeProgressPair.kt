/*
 * Pairs a view-model context with a series entity, passing both through unchanged.
 */
package tv.own.owntv.features.series

import tv.own.owntv.core.database.entity.SeriesEntity

internal class EpisodeProgressPair {
    suspend operator fun invoke(ctx: SeriesViewModel.Ctx, episodes: SeriesEntity): Pair<SeriesViewModel.Ctx, SeriesEntity> = ctx to episodes
}

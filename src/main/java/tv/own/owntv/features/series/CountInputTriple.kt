/*
 * Packs a live key, a series context and a set of hidden ids into one Triple without changing
 * them.
 */
package tv.own.owntv.features.series

import tv.own.owntv.core.live.LiveKey

class CountInputTriple : suspend (LiveKey, SeriesViewModel.Ctx, Set<Long>) -> Triple<LiveKey, SeriesViewModel.Ctx, Set<Long>> {
    override suspend fun invoke(
        key: LiveKey,
        ctx: SeriesViewModel.Ctx,
        hidden: Set<Long>,
    ): Triple<LiveKey, SeriesViewModel.Ctx, Set<Long>> = Triple(key, ctx, hidden)
}

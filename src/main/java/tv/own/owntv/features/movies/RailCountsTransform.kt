package tv.own.owntv.features.movies

import tv.own.owntv.features.live.LiveRailItem

// Bundles the context, the hidden ids and the rail items into one value.
internal class RailCountsTransform : suspend (MovieViewModel.Ctx, Set<Long>, List<LiveRailItem>) -> Triple<MovieViewModel.Ctx, Set<Long>, List<LiveRailItem>> {
    /**
     * Returns the arguments unchanged, in order: the Triple's first, second and third are ctx,
     * hidden and items.
     */
    override suspend fun invoke(
        ctx: MovieViewModel.Ctx,
        hidden: Set<Long>,
        items: List<LiveRailItem>
    ): Triple<MovieViewModel.Ctx, Set<Long>, List<LiveRailItem>> = Triple(ctx, hidden, items)
}

package tv.own.owntv.features.series

import tv.own.owntv.features.live.LiveRailItem

// Bundles the context, hidden ids and rail items into one value.
internal suspend fun railCounts(
    ctx: SeriesViewModel.Ctx,
    hidden: Set<Long>,
    items: List<LiveRailItem>,
): Triple<SeriesViewModel.Ctx, Set<Long>, List<LiveRailItem>> = Triple(ctx, hidden, items)

package tv.own.owntv.features.live

/** Groups the ctx, the hidden ids and the rail items into one value. */
internal fun railCounts(
    ctx: LiveViewModel.Ctx,
    pins: Set<Long>,
    rail: List<LiveRailItem>,
): Triple<LiveViewModel.Ctx, Set<Long>, List<LiveRailItem>> = Triple(ctx, pins, rail)

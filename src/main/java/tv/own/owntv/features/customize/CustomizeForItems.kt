package tv.own.owntv.features.customize

/** Pairs the current context with its category. */
internal fun customizeForItems(ctx: tv.own.owntv.features.customize.CustomizeItemsViewModel.Ctx, info: tv.own.owntv.features.customize.CustomizeItemsViewModel.CatInfo?): Pair<tv.own.owntv.features.customize.CustomizeItemsViewModel.Ctx, tv.own.owntv.features.customize.CustomizeItemsViewModel.CatInfo?> =
    ctx to info

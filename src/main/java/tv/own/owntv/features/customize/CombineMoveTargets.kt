package tv.own.owntv.features.customize

import tv.own.owntv.core.customize.SectionCustomizations

/** Combined triple for the move-to-category flow. */
internal fun combineMoveTargets(
    ctx: CustomizeItemsViewModel.Ctx,
    info: CustomizeItemsViewModel.CatInfo?,
    cust: SectionCustomizations,
): Triple<CustomizeItemsViewModel.Ctx, CustomizeItemsViewModel.CatInfo?, SectionCustomizations> =
    Triple(ctx, info, cust)

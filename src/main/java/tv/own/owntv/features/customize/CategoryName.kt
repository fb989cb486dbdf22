package tv.own.owntv.features.customize

import tv.own.owntv.core.customize.SectionCustomizations

/** The rename stored for the category's context key, or "" when there is no category
 *  or no rename for it. */
internal fun categoryName(ctx: tv.own.owntv.features.customize.CustomizeItemsViewModel.Ctx, ci: tv.own.owntv.features.customize.CustomizeItemsViewModel.CatInfo?, cust: SectionCustomizations) =
    if (ci == null) "" else cust.categoryNames[ci.contextKey].orEmpty()

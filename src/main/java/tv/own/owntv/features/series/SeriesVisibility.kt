package tv.own.owntv.features.series

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.live.LiveKey

/**
 * A series is hidden when it is hidden itself, when its category is hidden,
 * or when it was moved away and the caller is the folder it was moved from.
 */
internal fun isSeriesVisible(
    s: SeriesEntity,
    cust: SectionCustomizations,
    cs: SeriesViewModel.CustState,
    movedFrom: Map<String, String>,
    args: SeriesViewModel.Args,
    model: SeriesViewModel,
): Boolean = !cust.hiddenItems.containsKey(CustomizeKeys.series(s)) &&
    !(s.categoryId != null && s.categoryId in cs.hiddenCats) &&
    !(movedFrom[CustomizeKeys.series(s)]?.let { origin ->
        args.key is LiveKey.Folder && origin == model.folderContextKeys.value[args.key.id]
    } ?: false)

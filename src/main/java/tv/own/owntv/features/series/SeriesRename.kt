package tv.own.owntv.features.series

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.SeriesEntity

// Applies a custom name to the series, if one is set.
internal fun renameSeries(s: SeriesEntity, cust: SectionCustomizations): SeriesEntity =
    cust.itemNames[CustomizeKeys.series(s)]?.let { s.copy(name = it) } ?: s

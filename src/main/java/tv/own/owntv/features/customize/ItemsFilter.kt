package tv.own.owntv.features.customize

import androidx.paging.PagingData
import androidx.paging.filter

/** Paging-level visibility filtering. */
internal fun PagingData<CustomizeItemRow>.filterItems(f: CustomizeVisibilityFilter): PagingData<CustomizeItemRow> =
    filter { f.accepts(it.hidden) }

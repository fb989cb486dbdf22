package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** True whenever the emitted list contains the category's context key. */
internal fun hasOrder(
    orderedKeys: Flow<List<String>>,
    info: tv.own.owntv.features.customize.CustomizeItemsViewModel.CatInfo,
): Flow<Boolean> =
    orderedKeys
        .map { order -> order.contains(info.contextKey) }

/*
 * Emits whether the given category has a stored content order, as the Booleans HasOrderFlow
 * derives from the profile's observed context keys, or one false when there is no profile or
 * category.
 */
package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Boolean>.emitOrderFlags(
    viewModel: CustomizeItemsViewModel,
    p: Pair<CustomizeItemsViewModel.Ctx, CustomizeItemsViewModel.CatInfo?>,
) {
    val ctx = p.first
    val info = p.second
    // A negative profile id or null category info skips the database query, and a single false is
    // emitted instead.
    val inner =
        if (ctx.profileId >= 0L && info != null) {
            val orderKeys = viewModel.contentOrderDao.observeContextKeys(ctx.profileId, info.mediaType)
            HasOrderFlow(orderKeys, info)
        } else {
            flowOf(false)
        }
    // emitAll keeps forwarding values until the inner flow completes.
    emitAll(inner)
}

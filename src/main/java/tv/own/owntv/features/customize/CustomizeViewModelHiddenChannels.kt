/*
 * Bundles the context and media type into a pair, reading neither.
 */
package tv.own.owntv.features.customize

import tv.own.owntv.core.model.MediaType

internal suspend fun hiddenChannelsPair(
    ctx: CustomizeViewModel.Ctx,
    type: MediaType,
): Pair<CustomizeViewModel.Ctx, MediaType> = ctx to type

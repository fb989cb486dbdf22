/*
 * Returns the context and media type as a pair, both unchanged.
 */
package tv.own.owntv.features.customize

import tv.own.owntv.core.model.MediaType

internal suspend fun currentSortPair(
    ctx: CustomizeViewModel.Ctx,
    type: MediaType,
): Pair<CustomizeViewModel.Ctx, MediaType> = ctx to type

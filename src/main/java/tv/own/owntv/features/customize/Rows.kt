/*
 * Returns the media type, context and visibility filter as a triple, unchanged.
 */
package tv.own.owntv.features.customize

import tv.own.owntv.core.model.MediaType

internal suspend fun rows(
    type: MediaType,
    ctx: CustomizeViewModel.Ctx,
    filter: CustomizeVisibilityFilter,
) = Triple(type, ctx, filter)

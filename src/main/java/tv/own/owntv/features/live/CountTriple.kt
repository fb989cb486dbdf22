/*
 * Bundles a live key, context and hidden ids into one Triple.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.live.LiveKey

internal class CountTriple {
    operator fun invoke(
    key: LiveKey,
    ctx: LiveViewModel.Ctx,
    hidden: Set<Long>,
) = Triple(key, ctx, hidden)
}

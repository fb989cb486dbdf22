/*
 * Packs a category key, a context and a set of hidden ids into one Triple, without changing any of
 * them.
 */
package tv.own.owntv.features.movies

import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.features.movies.MovieViewModel.Ctx

class MovieViewModelCountTriple {
    suspend operator fun invoke(
        key: LiveKey,
        ctx: Ctx,
        hidden: Set<Long>,
    ): Triple<LiveKey, Ctx, Set<Long>> = Triple(key, ctx, hidden)
}

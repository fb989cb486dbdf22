/*
 * Reports true when the context's profile id is zero or greater.
 */
package tv.own.owntv.features.movies

import tv.own.owntv.features.movies.MovieViewModel.Ctx

class MovieViewModelMoveModeCheck {
    suspend operator fun invoke(ctx: Ctx): Boolean = ctx.profileId >= 0L
}

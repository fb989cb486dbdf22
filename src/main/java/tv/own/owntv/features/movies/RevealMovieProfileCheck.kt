/*
 * True when the context's profileId is zero or greater; negative values give false.
 */
package tv.own.owntv.features.movies

fun revealMovieProfileCheck(ctx: MovieViewModel.Ctx): Boolean = ctx.profileId >= 0L

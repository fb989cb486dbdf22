/*
 * Pairs a nullable movie entity with its view-model context, both unchanged.
 */
package tv.own.owntv.features.movies

import tv.own.owntv.core.database.entity.MovieEntity

fun selectedProgress(
    entity: MovieEntity?,
    ctx: MovieViewModel.Ctx,
): Pair<MovieEntity?, MovieViewModel.Ctx> = entity to ctx

/*
 * Pairs a nullable movie entity with a tick and passes both through unchanged.
 */
package tv.own.owntv.features.movies

import tv.own.owntv.core.database.entity.MovieEntity

fun selectedMovieMeta(
    entity: MovieEntity?,
    tick: Long,
): Pair<MovieEntity?, Long> = entity to tick

/*
 * Returns the given movie list itself, whatever the marker value is.
 */
package tv.own.owntv.features.movies

import tv.own.owntv.core.database.entity.MovieEntity

class MovieViewModelListPassthrough {
    suspend operator fun invoke(list: List<MovieEntity>, marker: Long): List<MovieEntity> = list
}

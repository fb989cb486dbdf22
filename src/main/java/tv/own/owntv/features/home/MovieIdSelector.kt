/*
 * Function object that maps a movie entity to its id.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.database.entity.MovieEntity

internal object MovieIdSelector : (MovieEntity) -> Long {
    override operator fun invoke(m: MovieEntity): Long = m.id
}

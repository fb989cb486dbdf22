/*
 * Maps a movie entity to its poster URL, which may be null.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.database.entity.MovieEntity

internal object MoviePosterSelector : (MovieEntity) -> String? {
    override operator fun invoke(m: MovieEntity): String? = m.posterUrl
}

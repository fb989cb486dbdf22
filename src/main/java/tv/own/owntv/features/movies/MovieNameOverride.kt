/*
 * Gives each movie its display version from the section customizations.
 */
package tv.own.owntv.features.movies

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.MovieEntity

internal class MovieNameOverride(
    private val cust: SectionCustomizations,
) : suspend (MovieEntity) -> MovieEntity {
    override suspend fun invoke(m: MovieEntity): MovieEntity {
        // When a name is stored under the movie's customize key, a copy of the movie with that
        // name is returned; otherwise the entity itself is returned.
        val renamed = cust.itemNames[CustomizeKeys.movie(m)]
        val display = if (renamed != null) m.copy(name = renamed) else m
        return display
    }
}

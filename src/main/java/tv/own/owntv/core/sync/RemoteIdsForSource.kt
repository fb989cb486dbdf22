/*
 * Returns the movie DAO's remote ids for one source, as given.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.MovieDao

suspend fun remoteIdsForSource(movieDao: MovieDao, source: Long): List<String> =
    movieDao.remoteIdsForSource(source)

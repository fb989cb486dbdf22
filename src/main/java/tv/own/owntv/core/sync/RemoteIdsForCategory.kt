/*
 * Returns the movie DAO's remote ids for one source and one category, as given.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.MovieDao

suspend fun remoteIdsForCategory(movieDao: MovieDao, source: Long, category: Long): List<String> =
    movieDao.remoteIdsForCategory(source, category)

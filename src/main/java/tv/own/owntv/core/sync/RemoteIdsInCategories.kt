/*
 * Returns the movie DAO's remote ids for one source across a list of categories.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.MovieDao

suspend fun remoteIdsInCategories(movieDao: MovieDao, source: Long, categories: List<Long>): List<String> =
    movieDao.remoteIdsInCategories(source, categories)

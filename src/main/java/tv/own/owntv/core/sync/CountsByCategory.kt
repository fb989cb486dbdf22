/*
 * Maps category id to item count; if an id repeats, associate keeps the last row.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.MovieDao

suspend fun countsByCategory(movieDao: MovieDao, source: Long): Map<Long, Int> =
    movieDao.countsByCategoryOnce(source).associate { it.categoryId to it.itemCount }

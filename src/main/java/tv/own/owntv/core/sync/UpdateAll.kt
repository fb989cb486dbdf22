/*
 * Hands the whole entity list to the movie DAO in one update call.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.entity.MovieEntity

suspend fun updateAll(movieDao: MovieDao, entities: List<MovieEntity>) {
    movieDao.updateAll(entities)
}

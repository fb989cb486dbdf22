/*
 * Forwards a source id and a list of remote ids to the movie DAO's delete.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.MovieDao

suspend fun deleteByRemoteIds(movieDao: MovieDao, source: Long, ids: List<String>) {
    movieDao.deleteByRemoteIds(source, ids)
}

/*
 * Forwards a source id to the movie DAO and returns its content-hash projections as given.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.entity.ContentHashProjection

suspend fun contentHashesForSource(movieDao: MovieDao, source: Long): List<ContentHashProjection> =
    movieDao.contentHashesForSource(source)

/*
 * Passes one source to the DAO and returns its remote ids unchanged.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.SeriesDao

internal suspend fun fetchSeriesRemoteIds(seriesDao: SeriesDao, source: Long) =
    seriesDao.remoteIdsForSource(source)

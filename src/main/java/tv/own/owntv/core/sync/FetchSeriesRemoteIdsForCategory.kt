/*
 * Returns the DAO's remote ids for one category within one source, unchanged.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.SeriesDao

internal suspend fun fetchSeriesRemoteIdsForCategory(
    seriesDao: SeriesDao,
    source: Long,
    category: Long,
) = seriesDao.remoteIdsForCategory(source, category)

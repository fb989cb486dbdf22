/*
 * Returns the DAO's content hashes for one source unchanged, with the return type inferred from
 * the DAO.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.SeriesDao

internal suspend fun fetchSeriesContentHashes(
    seriesDao: SeriesDao,
    source: Long,
) = seriesDao.contentHashesForSource(source)

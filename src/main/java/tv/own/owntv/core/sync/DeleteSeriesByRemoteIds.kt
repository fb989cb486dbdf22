/*
 * Deletes the given source's series whose remote ids appear in the list, passing both unchanged to
 * the DAO.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.SeriesDao

internal suspend fun deleteSeriesByRemoteIds(
    seriesDao: SeriesDao,
    source: Long,
    ids: List<String>,
) {
    seriesDao.deleteByRemoteIds(source, ids)
}

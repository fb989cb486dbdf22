/*
 * Writes the given series entities back through one DAO update call, passing the list unchanged.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.entity.SeriesEntity

internal suspend fun updateSeriesEntries(seriesDao: SeriesDao, entries: List<SeriesEntity>) {
    seriesDao.updateSeries(entries)
}

/*
 * Gives sync code a module-internal way to insert series entities through the series DAO.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.entity.SeriesEntity

internal suspend fun SeriesDao.insertSeries(series: List<SeriesEntity>) = insertSeries(series)

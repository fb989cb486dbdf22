/*
 * Maps each category id to its series count for one source; a repeated category id keeps its last
 * count.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.SeriesDao

internal suspend fun countSeriesByCategory(seriesDao: SeriesDao, source: Long): Map<Long, Int> =
    seriesDao.countsByCategoryOnce(source).associate { it.categoryId to it.itemCount }

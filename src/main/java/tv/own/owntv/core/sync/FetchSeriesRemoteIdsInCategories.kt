/*
 * Returns one source's remote ids across all listed categories through a single DAO call.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.SeriesDao

internal suspend fun fetchSeriesRemoteIdsInCategories(
    seriesDao: SeriesDao,
    source: Long,
    categories: List<Long>,
) = seriesDao.remoteIdsInCategories(source, categories)

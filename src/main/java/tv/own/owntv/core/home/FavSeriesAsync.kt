/*
 * Reads favourite series for the home feed. The read happens only when the favourite-series row is
 * visible and seriesIds is not empty; otherwise an empty list is returned without querying.
 */
package tv.own.owntv.core.home

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.model.HomeConfig
import tv.own.owntv.core.model.HomeRow

@Suppress("LongParameterList")
internal suspend fun HomeFeedReader.favSeriesAsync(
    config: HomeConfig,
    seriesIds: Set<Long>,
    profileId: Long,
    hidden: HomeFeedReader.HiddenState,
): List<SeriesEntity> =
    if (HomeRow.FAVORITE_SERIES in config.visibleOrder && seriesIds.isNotEmpty()) {
        // The hidden-state filter below trims the DAO result, so fewer series may come back than
        // the query yields.
        seriesDao.snapshotFavoritesManual(profileId, "__fav__", seriesIds.toList(), 50)
            // Drop series hidden individually or through their category.
            .filterNot { s ->
                CustomizeKeys.series(s) in hidden.series.hiddenItems ||
                    (s.categoryId != null && s.categoryId in hidden.seriesCats)
            }
    } else {
        emptyList()
    }

/*
 * Chooses a sort-mode flow for a context and media type, then sends all of its values to the given
 * collector.
 */
package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlin.Pair
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository

internal suspend fun CustomizeViewModel.transformSortLatest(
    collector: FlowCollector<SettingsRepository.SortMode>,
    pair: Pair<CustomizeViewModel.Ctx, MediaType>,
) {
    val (ctx, type) = pair
    val flow =
        if (ctx.profileId < 0) {
            flowOf(SettingsRepository.SortMode.PLAYLIST)
        } else {
            when (type) {
                MediaType.LIVE -> settings.sortLive
                MediaType.MOVIE -> settings.sortMovies
                MediaType.SERIES -> settings.sortSeries
                // Episodes have no stored sort setting here, so they also get a single PLAYLIST
                // value.
                MediaType.EPISODE -> flowOf(SettingsRepository.SortMode.PLAYLIST)
            }
        }
    // Suspends for as long as the chosen settings flow keeps emitting.
    collector.emitAll(flow)
}

/*
 * Forwards a target's latest watch-history entry to the collector, keeping only movie or episode
 * entries and turning any other content type into null.
 */
package tv.own.owntv.features.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import tv.own.owntv.core.database.entity.WatchHistoryContentType

// A negative target id emits a single null instead of observing the history.
internal suspend fun FlowCollector<Any?>.continueTargetFlow(viewModel: HomeViewModel, targetId: Long) {
    // emitAll keeps collecting the chosen flow, so each later history change also reaches this
    // collector.
    emitAll(
        if (targetId < 0L) flowOf(null)
        else viewModel.historyDao.observeMostRecent(targetId)
            .map { e ->
                e?.takeIf { id ->
                    id.contentType == WatchHistoryContentType.MOVIE ||
                        id.contentType == WatchHistoryContentType.EPISODE
                }
            },
    )
}

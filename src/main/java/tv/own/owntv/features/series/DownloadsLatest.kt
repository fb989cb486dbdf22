/*
 * Relays the download manager's list for the context's profile into the collector; a negative
 * profile id yields a single empty list instead.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun SeriesViewModel.emitDownloads(
    collector: FlowCollector<Any?>,
    ctx: SeriesViewModel.Ctx,
) {
    val flow =
        if (ctx.profileId < 0L) {
            flowOf(emptyList<Any>())
        } else {
            downloadManager.observe(ctx.profileId)
        }
    collector.emitAll(flow)
}

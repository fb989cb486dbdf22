/*
 * Forwards the profile's download list into the enclosing collector.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Any?>.`emitDownloadsForContext`(
    model: MovieViewModel,
    ctx: MovieViewModel.Ctx,
) {
    // A negative profile id emits one empty list and finishes instead of observing the download
    // manager.
    val dlFlow = if (ctx.profileId < 0) {
        flowOf(emptyList())
    } else {
        model.downloadManager.observe(ctx.profileId)
    }
    emitAll(dlFlow)
}

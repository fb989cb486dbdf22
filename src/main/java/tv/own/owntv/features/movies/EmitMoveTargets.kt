/*
 * Emits the custom categories that movies can be moved into, with per-category counts, for the
 * given context and customizations.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.model.MediaType

internal suspend fun FlowCollector<Any?>.`emitMoveTargets`(
    model: MovieViewModel,
    pair: Pair<MovieViewModel.Ctx, SectionCustomizations>,
) {
    val (ctx, cust) = pair
    // The DAO query is skipped when there is no profile or no custom category ids to count, and
    // one empty list is emitted.
    val targets = if (ctx.profileId < 0 || cust.customCategories.isEmpty())
        flowOf(emptyList())
    else MoveTargetsFlow(model.customCategoryDao.observeCountsByContexts(
        ctx.profileId,
        MediaType.MOVIE,
        cust.customCategories.map { it.id },
        // -1 stands in for an empty source id list
        ctx.sourceIds.ifEmpty { listOf(-1L) },
    ), cust)
    emitAll(targets)
}

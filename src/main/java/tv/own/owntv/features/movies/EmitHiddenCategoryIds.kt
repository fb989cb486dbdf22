/*
 * Emits the set of movie category ids to hide for the current profile and its sources.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.model.MediaType

internal suspend fun FlowCollector<Any?>.`emitHiddenCategoryIds`(
    model: MovieViewModel,
    ctx: MovieViewModel.Ctx,
) {
    // Without a profile the set is empty; otherwise any new value from the categories, the custom
    // state or the profile row recomputes it through hiddenCategoryIdsFor.
    val hidden = if (ctx.profileId < 0)
        flowOf(emptySet<String>())
    else combine(
        model.categoryDao.observe(ctx.sourceIds, MediaType.MOVIE),
        model.custom,
        model.profileDao.observeById(ctx.profileId),
        ::hiddenCategoryIdsFor,
    )
    emitAll(hidden)
}

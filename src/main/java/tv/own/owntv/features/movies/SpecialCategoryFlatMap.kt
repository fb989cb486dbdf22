/*
 * Forwards the category DAO's movie observation for the context's sources, wrapped by
 * FolderContextKeysFlow, into this collector.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import tv.own.owntv.core.model.MediaType

suspend fun kotlinx.coroutines.flow.FlowCollector<Map<Long, String>>.specialCategoryFlatMap(
    source: MovieViewModel.Ctx,
    model: MovieViewModel,
) {
    // A negative profileId emits a single empty map and returns without querying the DAO.
    if (source.profileId < 0L) emitAll(flowOf(emptyMap()))
    else emitAll(FolderContextKeysFlow(model.categoryDao.observe(source.sourceIds, MediaType.MOVIE)))
}

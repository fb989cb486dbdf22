/*
 * Maps each active profile sources value to a movie context and sends it downstream.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.repository.ActiveProfileSources

class ActiveSourcesToCtxCollector<T>(
    private val downstream: FlowCollector<MovieViewModel.Ctx>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val active = value as ActiveProfileSources
        val sourceIds = active.movieSourceIds
        downstream.emit(
            MovieViewModel.Ctx(
                profileId = active.profileId,
                sourceIds = sourceIds,
                sourceNameById = active.sources.filter { it.id in sourceIds }.associate { it.id to it.name },
            ),
        )
    }
}

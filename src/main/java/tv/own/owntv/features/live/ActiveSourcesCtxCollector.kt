/*
 * Turns each ActiveProfileSources value into a LiveViewModel.Ctx and passes it downstream. Before
 * forwarding, it replaces the model's sourceById map with every source keyed by id.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.repository.ActiveProfileSources

class ActiveSourcesCtxCollector<T>(
    private val downstream: FlowCollector<LiveViewModel.Ctx>,
    private val model: LiveViewModel,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The unchecked cast throws ClassCastException for any value that is not
        // ActiveProfileSources.
        val sources = value as ActiveProfileSources
        // Reassigned before the downstream emit, so the model already holds this set when Ctx
        // arrives.
        model.sourceById = sources.sources.associateBy { it.id }
        val ids = sources.liveSourceIds
        // Only sources enabled for live TV contribute to the name lookup
        val liveSources = sources.sources.filter { it.id in ids }
        val sourceNames = liveSources.associate { it.id to it.name }
        downstream.emit(LiveViewModel.Ctx(sources.profileId, ids, sourceNames))
    }
}

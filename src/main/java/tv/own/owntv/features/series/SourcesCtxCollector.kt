/*
 * Converts each upstream value, which must be ActiveProfileSources, into a Ctx holding the profile
 * id, the allowed series source ids and an id-to-name map covering only those sources.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.repository.ActiveProfileSources

internal class SourcesCtxCollector<T>(private val downstream: FlowCollector<SeriesViewModel.Ctx>) :
    FlowCollector<T> {

    override suspend fun emit(value: T) {
        val sources = value as ActiveProfileSources
        val allowed = sources.seriesSourceIds
        val profileId = sources.profileId
        val names = sources.sources.filter { it.id in allowed }.associate { it.id to it.name }
        downstream.emit(SeriesViewModel.Ctx(profileId, allowed, names))
    }
}

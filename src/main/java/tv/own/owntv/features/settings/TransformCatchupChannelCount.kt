/*
 * Builds a flow that emits one catchup channel count, computed once from the ids of the given
 * sources.
 */
package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import tv.own.owntv.core.database.entity.SourceEntity

internal inline fun SettingsViewModel.transformCatchupChannelCount(sources: List<SourceEntity>): Flow<Int> {
    return flow { emit(tv.own.owntv.core.data.repository.catchupChannelCountFlow(sources.map { it.id }, db)) }
}

/*
 * Maps a stream of nullable profiles to avatar paths by collecting the source through a new
 * AvatarPathMappingCollector for each downstream collector.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.ProfileEntity

internal class AvatarPathFlow(
  private val source: Flow<ProfileEntity?>,
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    source.collect(AvatarPathMappingCollector(collector))
  }
}

/*
 * Maps a stream of nullable profiles to avatar ids by collecting the source through a new
 * AvatarIdMappingCollector for each downstream collector.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.ProfileEntity

internal class AvatarIdFlow(
  private val source: Flow<ProfileEntity?>,
) : Flow<Int> {
  override suspend fun collect(collector: FlowCollector<Int>) {
    source.collect(AvatarIdMappingCollector(collector))
  }
}

/*
 * Forwards each profile's avatar id to the wrapped collector, sending 0 for a null profile.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.ProfileEntity

internal class AvatarIdMappingCollector(
  private val collector: FlowCollector<Int>,
) : FlowCollector<ProfileEntity?> {
  override suspend fun emit(value: ProfileEntity?) {
    collector.emit(value?.avatarId ?: 0)
  }
}

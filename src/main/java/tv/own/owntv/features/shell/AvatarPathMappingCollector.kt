/*
 * Forwards each profile's avatar path to the wrapped collector, sending an empty string in place
 * of a null profile.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.ProfileEntity

internal class AvatarPathMappingCollector(
  private val collector: FlowCollector<String>,
) : FlowCollector<ProfileEntity?> {
  override suspend fun emit(value: ProfileEntity?) {
    collector.emit(value?.avatarPath ?: "")
  }
}

/*
 * Builds a display name with PanelBranding from the profile's name, which is blank when the
 * profile is null, and a chosen source's name.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.features.panel.PanelBranding

internal class ProfileNameLambda : suspend (
  ProfileEntity?,
  List<SourceEntity>,
  Long,
) -> String {
  override suspend fun invoke(
    profile: ProfileEntity?,
    sources: List<SourceEntity>,
    defaultId: Long,
  ): String {
    // Prefers the source whose id equals defaultId, else the first one; an empty list gives null.
    val source = sources.firstOrNull { it.id == defaultId } ?: sources.firstOrNull()
    return PanelBranding.profileName(profile?.name ?: "", source?.name)
  }
}

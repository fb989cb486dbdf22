/*
 * Replaces generic profile names with the provider's name. A name is generic if it is blank or
 * spells mytv with any casing or spacing, such as "My TV". For display, OwnTV is the fallback.
 */
package tv.own.owntv.features.panel

import kotlinx.coroutines.flow.first

import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.repository.SourceRepository

object PanelBranding {
    fun isGenericProfileName(profile: String): Boolean =
        profile.trim().replace(" ", "").equals("mytv", ignoreCase = true) || profile.isBlank()

    fun profileName(profile: String, provider: String?): String =
        if (isGenericProfileName(profile)) provider?.trim()?.takeIf { it.isNotBlank() } ?: "OwnTV"
        else profile

    suspend fun migrateProfileNames(
        profiles: ProfileDao,
        sources: SourceRepository,
        defaultId: Long,
    ) {
        profiles.getAllOnce().forEach { profile ->
            if (!isGenericProfileName(profile.name)) return@forEach
            val linked = sources.observeSources(profile.id).first()
            // Prefers the default source, else the profile's first linked source.
            val entity = linked.firstOrNull { it.id == defaultId } ?: linked.firstOrNull()
            val provider = entity?.name?.trim()?.takeIf { it.isNotBlank() }
                ?: return@forEach
            profiles.update(profile.copy(name = provider))
        }
    }
}

/*
 * Sets the ambient glow enabled flag whenever this object is invoked as a preferences edit.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class AmbientGlowEnabledEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsRepository.Keys.AMBIENT_GLOW_ENABLED] = enabled
    }
}

/*
 * Writes the captured flag under the ambient glow pulse key of the preferences being edited.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class AmbientGlowPulseEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsRepository.Keys.AMBIENT_GLOW_PULSE] = enabled
    }
}

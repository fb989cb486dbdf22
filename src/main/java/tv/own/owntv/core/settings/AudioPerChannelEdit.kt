/*
 * Writes the per-channel audio flag into a preferences edit; the Boolean is captured at
 * construction.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class AudioPerChannelEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsRepository.Keys.AUDIO_PER_CHANNEL] = enabled
    }
}

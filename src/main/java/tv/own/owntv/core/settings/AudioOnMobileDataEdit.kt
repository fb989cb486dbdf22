/*
 * Writes the captured Boolean under the audio-on-mobile-data key of the preferences being edited.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class AudioOnMobileDataEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsRepository.Keys.AUDIO_ON_MOBILE_DATA] = enabled
    }
}

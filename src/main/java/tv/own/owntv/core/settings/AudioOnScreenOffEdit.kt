/*
 * Stores the audio-on-screen-off flag; each invoke overwrites the key with the same captured
 * value.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class AudioOnScreenOffEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsRepository.Keys.AUDIO_ON_SCREEN_OFF] = enabled
    }
}

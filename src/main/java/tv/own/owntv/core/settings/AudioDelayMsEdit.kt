/*
 * Writes audio delay milliseconds unclamped, so negative or large values are stored as given.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class AudioDelayMsEdit(private val ms: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsRepository.Keys.AUDIO_DELAY_MS] = ms
    }
}

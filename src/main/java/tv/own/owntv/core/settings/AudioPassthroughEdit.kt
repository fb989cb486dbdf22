/*
 * Writes the audio passthrough flag into a preferences edit, replacing any earlier value under
 * that key.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class AudioPassthroughEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsRepository.Keys.AUDIO_PASSTHROUGH] = enabled
    }
}

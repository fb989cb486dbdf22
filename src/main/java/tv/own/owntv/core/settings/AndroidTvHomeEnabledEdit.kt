/*
 * Records whether the Android TV home option is enabled, using the flag fixed at construction.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class AndroidTvHomeEnabledEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsRepository.Keys.ANDROID_TV_HOME] = enabled
    }
}

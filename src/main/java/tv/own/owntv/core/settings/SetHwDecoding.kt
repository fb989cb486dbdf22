/*
 * Writes the captured flag into the given MutablePreferences under Keys.HW_DECODING, overwriting
 * any earlier value for that key.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal class SetHwDecoding(
    private val enabled: Boolean,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.HW_DECODING] = enabled
    }
}

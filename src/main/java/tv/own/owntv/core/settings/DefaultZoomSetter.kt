/*
 * Stores the given zoom name under the default zoom key of the preferences batch, as given and
 * unchecked.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class DefaultZoomSetter(
    private val name: String,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.DEFAULT_ZOOM] = name
    }
}

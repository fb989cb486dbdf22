/*
 * Unlike the other setters, the key comes from the caller, so one class can write any boolean
 * preference flag.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal class ExternalPlayerSetter(
    private val key: Preferences.Key<Boolean>,
    private val enabled: Boolean,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[key] = enabled
    }
}

/*
 * Records a profile's startup mode by enum name under a key built from the profile id.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

fun applyStartupMode(prefs: MutablePreferences, profileId: Long, mode: StartupMode) {
    prefs[stringPreferencesKey("startup_mode_$profileId")] = mode.name
}

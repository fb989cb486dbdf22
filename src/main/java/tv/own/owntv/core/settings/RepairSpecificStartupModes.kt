/*
 * For each given profile id, a startup mode of SPECIFIC_CHANNEL is reset to HOME when
 * StartupChannelRef.fromJson returns null for that profile's saved channel; other modes and other
 * profiles stay unchanged.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun MutablePreferences.repairSpecificStartupModes(profileIds: Set<Long>) {
    profileIds.forEach { id ->
        val modeKey = stringPreferencesKey("startup_mode_$id")
        if (this[modeKey] == "SPECIFIC_CHANNEL" &&
            StartupChannelRef.fromJson(this[stringPreferencesKey("startup_channel_$id")]) == null) {
            this[modeKey] = "HOME"
        }
    }
}

/*
 * Sets or clears a profile's startup channel, which is saved as JSON text.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

/** ref=null => remove la key. */
fun applyStartupChannel(prefs: MutablePreferences, profileId: Long, ref: StartupChannelRef?) {
    // The key includes the profile id, so profile 7 uses startup_channel_7.
    val key = stringPreferencesKey("startup_channel_$profileId")
    if (ref == null) prefs.remove(key) else prefs[key] = ref.toJson().toString()
}

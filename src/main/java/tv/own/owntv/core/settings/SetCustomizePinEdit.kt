package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import tv.own.owntv.core.util.Pin

// --- Customize PIN -------------------------------------------------------------------------------
// Stored as a hash, never plaintext — see [tv.own.owntv.core.util.Pin]. A null or blank argument
// clears the PIN. Each profile has its own key.
internal fun setCustomizePinEdit(profileId: Long, pin: String?): suspend (MutablePreferences) -> Unit = { prefs ->
    val k = stringPreferencesKey("customize_pin_$profileId")
    if (pin.isNullOrBlank()) prefs.remove(k) else prefs[k] = Pin.hash(pin.trim())
}

package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

/** Salva il canale di avvio e imposta la modalità SPECIFIC_CHANNEL per il profilo. */
fun applySpecificStartupChannel(
    prefs: MutablePreferences,
    profileId: Long,
    ref: StartupChannelRef,
) {
    // Both keys include the profile id, so each profile keeps its own startup channel and mode.
    prefs[stringPreferencesKey("startup_channel_$profileId")] = ref.toJson().toString()
    prefs[stringPreferencesKey("startup_mode_$profileId")] =
        "SPECIFIC_CHANNEL"
}

package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

/** `<prefix><activeProfileId>`, with -1 when no profile is active. */
internal fun activeProfileLangKey(prefs: Preferences, prefix: String): Preferences.Key<String> =
    stringPreferencesKey(prefix + (prefs[SettingsRepository.Keys.ACTIVE_PROFILE] ?: -1L))

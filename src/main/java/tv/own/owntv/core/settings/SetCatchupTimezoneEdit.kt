package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Choose the timezone used for catch-up — see [SettingsRepository.CatchupTimezone].
 * Stored by enum name.
 */
internal fun setCatchupTimezoneEdit(mode: SettingsRepository.CatchupTimezone): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsRepository.Keys.CATCHUP_TZ] = mode.name
}

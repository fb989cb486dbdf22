package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Choose which player catch-up playback uses — see [SettingsRepository.CatchupPlayer].
 * Stored by enum name.
 */
internal fun setCatchupPlayerEdit(mode: SettingsRepository.CatchupPlayer): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsRepository.Keys.CATCHUP_PLAYER] = mode.name
}

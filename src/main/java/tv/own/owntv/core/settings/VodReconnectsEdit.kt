package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Reconnect retries for VOD playback. Values outside the allowed choices are
 *  stored as 1. Usata da [SettingsRepository.setVodReconnects]. */
internal suspend fun vodReconnectsEdit(
    prefs: MutablePreferences,
    repo: SettingsRepository,
    count: Int,
) {
    // The fallback here is 1, unlike the 0 used by the buffer and timeout edits.
    prefs[SettingsRepository.Keys.VOD_RECONNECTS] = if (count in repo.vodReconnectChoices) count else 1
}

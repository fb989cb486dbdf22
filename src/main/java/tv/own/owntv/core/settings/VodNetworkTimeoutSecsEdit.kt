package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Network timeout for VOD playback. Values outside the allowed choices are
 *  stored as 0. Usata da [SettingsRepository.setVodNetworkTimeoutSecs]. */
internal suspend fun vodNetworkTimeoutSecsEdit(
    prefs: MutablePreferences,
    repo: SettingsRepository,
    secs: Int,
) {
    // Unlisted timeouts are replaced by 0, not rounded to the nearest allowed choice.
    prefs[SettingsRepository.Keys.VOD_NETWORK_TIMEOUT_SECS] = if (secs in repo.vodNetworkTimeoutChoicesSecs) secs else 0
}

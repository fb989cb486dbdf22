package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Buffer seconds for VOD playback. Values outside the allowed choices are
 *  stored as 0. Usata da [SettingsRepository.setVodBufferSecs]. */
internal suspend fun vodBufferSecsEdit(
    prefs: MutablePreferences,
    repo: SettingsRepository,
    secs: Int,
) {
    // Only exact entries of vodBufferChoicesSecs are kept; any other value is written as 0.
    prefs[SettingsRepository.Keys.VOD_BUFFER_SECS] = if (secs in repo.vodBufferChoicesSecs) secs else 0
}

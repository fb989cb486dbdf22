package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Uloží jméno umístění mini-přehrávače.
 */
internal suspend fun MutablePreferences.setMiniPlayerPosition(name: String) {
    set(SettingsRepository.Keys.MINI_PLAYER_POSITION, name)
}

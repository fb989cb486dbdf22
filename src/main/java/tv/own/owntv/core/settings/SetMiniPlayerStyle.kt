package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Uloží preferovaný vizuální styl mini-přehrávače.
 */
internal suspend fun MutablePreferences.setMiniPlayerStyle(style: SettingsRepository.MiniPlayerStyle) {
    set(SettingsRepository.Keys.MINI_PLAYER_STYLE, style.name)
}

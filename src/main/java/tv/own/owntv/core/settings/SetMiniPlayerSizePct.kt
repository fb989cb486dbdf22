package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

import tv.own.owntv.core.player.MiniPlayerSize

/**
 * Uloží velikost mini-přehrávače omezenou přes [MiniPlayerSize.clamp].
 */
internal suspend fun MutablePreferences.setMiniPlayerSizePct(percent: Int) {
    set(SettingsRepository.Keys.MINI_PLAYER_SIZE_PCT, MiniPlayerSize.clamp(percent))
}

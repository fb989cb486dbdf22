package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Nastaví počet dlaždic, omezený na rozsah 1–4.
 *
 * @param tiles Počet dlaždic v multi-view (1 až 4)
 */
internal suspend fun MutablePreferences.setMultiviewTiles(tiles: Int) {
    set(SettingsRepository.Keys.MULTIVIEW_TILES, tiles.coerceIn(1, 4))
}

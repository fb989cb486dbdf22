/*
 * Returns the background to the STAGE style, removes its look, dim, blur and accent-light entries,
 * and stores the given glass alpha percentage.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal fun MutablePreferences.resetGlassAndBackground(alphaPct: Int) {
    this[Keys.BG_STYLE] = "STAGE"
    remove(Keys.BG_LOOK)
    remove(Keys.BG_DIM)
    remove(Keys.BG_BLUR)
    remove(Keys.BG_ACCENT_LIGHT)
    this[Keys.GLASS_SCOPE] = 127
    this[Keys.GLASS_ALPHA] = alphaPct
}

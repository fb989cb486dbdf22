package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.theme.PictureLook

/**
 * Persist a wallpaper Look preset into the settings preferences. Clears the stored dim, blur and
 * accent-light values.
 */
internal fun MutablePreferences.setPictureLookEdit(look: PictureLook) {
    // Stored by constant name; the removals below drop overrides set under the previous look.
    this[SettingsRepository.Keys.BG_LOOK] = look.name
    remove(SettingsRepository.Keys.BG_DIM)
    remove(SettingsRepository.Keys.BG_BLUR)
    remove(SettingsRepository.Keys.BG_ACCENT_LIGHT)
}

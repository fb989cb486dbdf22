/*
 * Switches the background to a picture at the trimmed path and sets its style to PICTURE and its
 * look to SOFT.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetNewBackgroundPictureEdit(private val path: String) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[SettingsRepository.Keys.BG_IMAGE_PATH] = path.trim()
        prefs[SettingsRepository.Keys.BG_STYLE] = "PICTURE"
        prefs[SettingsRepository.Keys.BG_LOOK] = "SOFT"
        // Removing the dim, blur and accent-light keys keeps an earlier background's tuning from
        // carrying over to the new picture.
        prefs.remove(SettingsRepository.Keys.BG_DIM)
        prefs.remove(SettingsRepository.Keys.BG_BLUR)
        prefs.remove(SettingsRepository.Keys.BG_ACCENT_LIGHT)
    }
}

/*
 * Stores the chosen app icon by its enum constant name in a DataStore preferences edit.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.brand.AppIcon

internal class AppIconEdit(private val icon: AppIcon) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsRepository.Keys.APP_ICON] = icon.name
    }
}

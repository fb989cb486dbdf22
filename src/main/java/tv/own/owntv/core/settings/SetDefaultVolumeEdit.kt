/*
 * Returns a DataStore edit storing the default volume percent, clamped to 0..150, so 200 becomes
 * 150.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun setDefaultVolumeEdit(percent: Int): suspend (MutablePreferences) -> Unit =
    { it[SettingsRepository.Keys.DEFAULT_VOLUME] = percent.coerceIn(0, 150) }

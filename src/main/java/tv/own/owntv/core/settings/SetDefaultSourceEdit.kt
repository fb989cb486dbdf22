package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Startup behaviour. DEFAULT_SOURCE is the id of the default source; DEFAULT_VOLUME is the
 * default volume, clamped to 0–150.
 */
internal fun setDefaultSourceEdit(id: Long): suspend (MutablePreferences) -> Unit =
    { it[SettingsRepository.Keys.DEFAULT_SOURCE] = id }

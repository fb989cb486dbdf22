package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Turns the data saver setting on or off. */
internal fun setDataSaverEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit =
    { it[SettingsRepository.Keys.DATA_SAVER] = enabled }

/*
 * Returns a DataStore edit that stores whether channel up/down navigation is on.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun setChNavEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit =
    { it[SettingsRepository.Keys.CH_NAV_ENABLED] = enabled }

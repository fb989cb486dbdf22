/*
 * Returns a DataStore edit storing the channel-up skip count, clamped so 0 becomes 1.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun setChNavUpSkipEdit(n: Int): suspend (MutablePreferences) -> Unit =
    { it[SettingsRepository.Keys.CH_NAV_UP_SKIP] = n.coerceIn(1, 1000) }

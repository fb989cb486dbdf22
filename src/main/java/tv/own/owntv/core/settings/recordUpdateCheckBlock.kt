/*
 * Builds a preferences edit block that stores the caller's timestamp as the time of the last
 * update check.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun recordUpdateCheckBlock(at: Long): suspend (MutablePreferences) -> Unit =
    { prefs -> prefs[SettingsRepository.Keys.LAST_UPDATE_CHECK_AT] = at }

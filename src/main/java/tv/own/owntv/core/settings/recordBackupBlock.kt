/*
 * Builds a preferences edit block that records one finished backup's time, size, encryption flag
 * and path.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun recordBackupBlock(
    at: Long,
    bytes: Long,
    encrypted: Boolean,
    path: String,
): suspend (MutablePreferences) -> Unit =
    { prefs ->
        prefs[SettingsRepository.Keys.LAST_BACKUP_AT] = at
        prefs[SettingsRepository.Keys.LAST_BACKUP_BYTES] = bytes
        prefs[SettingsRepository.Keys.LAST_BACKUP_ENCRYPTED] = encrypted
        prefs[SettingsRepository.Keys.LAST_BACKUP_PATH] = path
    }

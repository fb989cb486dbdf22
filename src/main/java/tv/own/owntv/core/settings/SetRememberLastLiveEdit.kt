/*
 * Sets REMEMBER_LAST_LIVE to the given flag within a DataStore preferences edit.
 */
package tv.own.owntv.core.settings

internal suspend fun androidx.datastore.preferences.core.MutablePreferences.setRememberLastLiveEdit(
    enabled: Boolean,
) {
    this[SettingsRepository.Keys.REMEMBER_LAST_LIVE] = enabled
}

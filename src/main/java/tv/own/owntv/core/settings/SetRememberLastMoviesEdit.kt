/*
 * Sets REMEMBER_LAST_MOVIES to the given flag within a DataStore preferences edit.
 */
package tv.own.owntv.core.settings

internal suspend fun androidx.datastore.preferences.core.MutablePreferences.setRememberLastMoviesEdit(
    enabled: Boolean,
) {
    this[SettingsRepository.Keys.REMEMBER_LAST_MOVIES] = enabled
}

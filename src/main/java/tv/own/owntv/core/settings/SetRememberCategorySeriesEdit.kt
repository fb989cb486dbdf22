/*
 * Sets REMEMBER_CAT_SERIES to the given flag, overwriting any stored value in this edit.
 */
package tv.own.owntv.core.settings

internal suspend fun androidx.datastore.preferences.core.MutablePreferences.setRememberCategorySeriesEdit(
    enabled: Boolean,
) {
    this[SettingsRepository.Keys.REMEMBER_CAT_SERIES] = enabled
}

/*
 * Writes the enabled flag to RECORD_WHAT_IM_WATCHING, replacing any earlier value in this
 * preferences edit.
 */
package tv.own.owntv.core.settings

internal suspend fun androidx.datastore.preferences.core.MutablePreferences.setRecordWhatImWatchingEdit(
    enabled: Boolean,
) {
    this[SettingsRepository.Keys.RECORD_WHAT_IM_WATCHING] = enabled
}

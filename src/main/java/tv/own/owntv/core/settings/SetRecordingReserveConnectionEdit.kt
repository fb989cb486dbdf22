/*
 * Saves the reserve flag to RECORDING_RESERVE_CONNECTION, replacing any earlier value in this
 * preferences edit.
 */
package tv.own.owntv.core.settings

internal suspend fun androidx.datastore.preferences.core.MutablePreferences.setRecordingReserveConnectionEdit(
    reserve: Boolean,
) {
    this[SettingsRepository.Keys.RECORDING_RESERVE_CONNECTION] = reserve
}

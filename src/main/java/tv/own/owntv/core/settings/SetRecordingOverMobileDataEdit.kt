/*
 * Stores whether recording over mobile data is allowed under RECORDING_OVER_MOBILE_DATA,
 * overwriting the previous value.
 */
package tv.own.owntv.core.settings

internal suspend fun androidx.datastore.preferences.core.MutablePreferences.setRecordingOverMobileDataEdit(
    allowed: Boolean,
) {
    this[SettingsRepository.Keys.RECORDING_OVER_MOBILE_DATA] = allowed
}

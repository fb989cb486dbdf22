/*
 * Stores the pre-roll minutes clamped into 0..30 under RECORDING_PRE_ROLL_MINUTES, so 12 stays 12
 * and 40 becomes 30.
 */
package tv.own.owntv.core.settings

internal suspend fun androidx.datastore.preferences.core.MutablePreferences.setRecordingPreRollMinutesEdit(
    minutes: Int,
) {
    this[SettingsRepository.Keys.RECORDING_PRE_ROLL_MINUTES] = minutes.coerceIn(0, 30)
}

/*
 * Stores the post-roll minutes clamped into 0..30 under RECORDING_POST_ROLL_MINUTES, so 45 is
 * saved as 30 and -5 as 0.
 */
package tv.own.owntv.core.settings

internal suspend fun androidx.datastore.preferences.core.MutablePreferences.setRecordingPostRollMinutesEdit(
    minutes: Int,
) {
    this[SettingsRepository.Keys.RECORDING_POST_ROLL_MINUTES] = minutes.coerceIn(0, 30)
}

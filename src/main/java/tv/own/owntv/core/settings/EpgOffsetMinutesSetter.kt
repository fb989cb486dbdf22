/*
 * Writes an offset in minutes to the EPG offset key, clamping it first.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class EpgOffsetMinutesSetter(
    private val minutes: Int,
    private val repository: SettingsRepository,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // A value outside the repository's range is pinned to the nearest bound rather than
        // rejected.
        preferences[SettingsRepository.Keys.EPG_OFFSET_MIN] =
            minutes.coerceIn(repository.epgOffsetRangeMinutes)
    }
}

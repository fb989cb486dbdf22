/*
 * Stores the catchup offset in minutes after clamping it into the repository's allowed range.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyCatchupOffsetMinutes(minutes: Int, repository: SettingsRepository) {
    // Out-of-range values snap to the nearest bound, and an empty range makes coerceIn throw.
    this[SettingsRepository.Keys.CATCHUP_OFFSET_MIN] =
        minutes.coerceIn(repository.catchupOffsetRangeMinutes)
}

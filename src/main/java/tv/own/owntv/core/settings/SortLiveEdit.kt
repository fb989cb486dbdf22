package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Live-TV sort mode, stored by name. */
internal fun MutablePreferences.applySortLive(mode: SettingsRepository.SortMode) {
    // Saved by constant name; renaming a constant changes what gets written.
    this[SettingsRepository.Keys.SORT_LIVE] = mode.name
}

package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Guide sort mode, stored by name. */
internal fun MutablePreferences.applySortGuide(mode: SettingsRepository.GuideSort) {
    // Saved by constant name, so renaming a constant changes stored values.
    this[SettingsRepository.Keys.SORT_GUIDE] = mode.name
}

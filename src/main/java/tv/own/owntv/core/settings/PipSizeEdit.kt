/*
 * Stores the chosen picture-in-picture size by its enum constant name, so renaming a constant
 * changes what is written.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Persist a [pipSize] choice. */
internal fun MutablePreferences.setPipSizeEdit(size: SettingsRepository.PipSize) {
    this[SettingsRepository.Keys.PIP_SIZE] = size.name
}

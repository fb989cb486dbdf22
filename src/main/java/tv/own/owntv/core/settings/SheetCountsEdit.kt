/*
 * Sets the sheet item counts flag on mutable preferences, replacing any earlier value.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Sheet item counts toggle. */
internal fun MutablePreferences.applySheetCounts(on: Boolean) {
    this[SettingsRepository.Keys.SHEET_COUNTS] = on
}

/*
 * Writes the phone navigation labels flag into the preferences being edited, replacing any earlier
 * value.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Persist the `phoneNavLabels` toggle. */
internal fun MutablePreferences.setPhoneNavLabelsEdit(on: Boolean) {
    this[SettingsRepository.Keys.PHONE_NAV_LABELS] = on
}

/*
 * Writes the phone navigation hide-on-scroll flag into the preferences being edited, replacing any
 * earlier value.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Persist the `phoneNavHideOnScroll` toggle. */
internal fun MutablePreferences.setPhoneNavHideOnScrollEdit(on: Boolean) {
    this[SettingsRepository.Keys.PHONE_NAV_HIDE_ON_SCROLL] = on
}

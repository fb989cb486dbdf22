package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Persist the edited proxy password. */
internal fun MutablePreferences.setProxyPasswordEdit(password: String) {
    // Written as given; an empty string is stored rather than removing the key.
    this[SettingsRepository.Keys.PROXY_PASS] = password
}

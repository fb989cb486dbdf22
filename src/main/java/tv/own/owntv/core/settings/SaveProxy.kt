/*
 * Stores proxy settings, trimming the host and username but keeping the password exactly as given.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal fun MutablePreferences.saveProxy(
    enabled: Boolean,
    host: String,
    port: Int,
    username: String,
    password: String,
) {
    this[Keys.PROXY_ENABLED] = enabled
    this[Keys.PROXY_HOST] = host.trim()
    // Unlike saveDns, 0 is kept here; -5 becomes 0.
    this[Keys.PROXY_PORT] = port.coerceIn(0, 65535)
    this[Keys.PROXY_USER] = username.trim()
    this[Keys.PROXY_PASS] = password
}

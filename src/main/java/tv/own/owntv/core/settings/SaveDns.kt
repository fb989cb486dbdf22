/*
 * Stores DNS settings, with surrounding whitespace trimmed from the host and DoH URL.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal fun MutablePreferences.saveDns(
    enabled: Boolean,
    host: String,
    port: Int,
    dohUrl: String,
) {
    this[Keys.DNS_ENABLED] = enabled
    this[Keys.DNS_HOST] = host.trim()
    // The port is clamped, so 0 becomes 1 and 70000 becomes 65535.
    this[Keys.DNS_PORT] = port.coerceIn(1, 65535)
    this[Keys.DNS_DOH_URL] = dohUrl.trim()
}

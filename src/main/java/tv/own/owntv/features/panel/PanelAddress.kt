/*
 * Reduces a panel address to its root URL, rejecting anything but http or https with a host and no
 * user info.
 */
package tv.own.owntv.features.panel

import java.net.URI

import kotlin.text.Regex

object PanelAddress {
    fun normalize(input: String): String {
        val trimmed = input.trim()
        val uri = URI(trimmed)
        require(uri.scheme in listOf("https", "http") && !uri.host.isNullOrBlank() &&
            uri.rawUserInfo == null
        )
        // Drops a trailing dns.php / index.php endpoint so only the panel root remains.
        val path = uri.path.orEmpty()
            .replace(Regex("""(?i)/(?:dns|index)\.php(?:/.*)?$"""), "")
            .trimEnd('/')
            .plus("/")
        return URI(uri.scheme, null, uri.host, uri.port, path, null, null).toASCIIString()
    }
}

package tv.own.owntv.features.panel

object PanelConnection {
    private val address = "https://YOURPANEL/"

    /**
     * Normalized on every read, so a malformed address throws here.
     */
    val baseUrl: String get() = PanelAddress.normalize(address)
    val key: String get() = "YOUR_PANEL_KEY"

    val dnsUrl: String get() = "${baseUrl}dns.php"
}

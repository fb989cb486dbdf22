package tv.own.owntv.features.panel

import org.koin.mp.KoinPlatform

object PanelConnection {
    /** The panel's address is a deployment setting: Koin property `panelBaseUrl`, else the placeholder. */
    private val address: String
        get() = KoinPlatform.getKoinOrNull()?.getProperty<String>("panelBaseUrl") ?: "https://YOURPANEL/"

    /**
     * Normalized on every read, so a malformed address throws here.
     */
    val baseUrl: String get() = PanelAddress.normalize(address)
    val key: String get() = "YOUR_PANEL_KEY"

    val dnsUrl: String get() = "${baseUrl}dns.php"

    /** True once the deployment names a real panel (not the placeholder) whose address reads. */
    val configured: Boolean get() = runCatching { "YOURPANEL" !in baseUrl }.getOrDefault(false)
}

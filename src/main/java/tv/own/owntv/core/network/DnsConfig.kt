package tv.own.owntv.core.network

/** The custom DNS the user set: a classic server ([host]:[port]) or a DNS-over-HTTPS [dohUrl], which wins. */
data class DnsConfig(
    val enabled: Boolean = false,
    val host: String = "",
    val port: Int = 53,
    val dohUrl: String = "",
)

package tv.own.owntv.core.network

/** DNS-over-HTTPS services offered in the DNS settings: name to query URL. */
object DohPresets {
    val all: List<Pair<String, String>> = listOf(
        "Cloudflare" to "https://cloudflare-dns.com/dns-query",
        "Google" to "https://dns.google/dns-query",
        "Quad9" to "https://dns.quad9.net/dns-query",
        "AdGuard" to "https://dns.adguard-dns.com/dns-query",
    )
}

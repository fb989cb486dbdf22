package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.emptyFlow
import tv.own.owntv.core.network.DnsConfig
import tv.own.owntv.core.network.DnsConfigHolder

/**
 * Probe a DNS configuration without persisting it: builds a temporary [DnsConfig] +
 * [DnsConfigHolder] from the supplied host/port/url, times a single lookup of [testHost], and
 * returns the elapsed milliseconds on success or the underlying throwable otherwise.
 *
 * A port outside 1..65535 falls back to the standard DNS port (53).
 */
internal fun testDnsLookup(
    enabled: Boolean,
    host: String,
    port: Int,
    dohUrl: String,
    testHost: String,
): Result<Long> =
    runCatching {
        val testConfig = DnsConfig(
            enabled = enabled,
            host = host,
            port = if (port in 1..65535) port else 53,
            dohUrl = dohUrl,
        )
        // The empty flow means the holder only ever sees testConfig, so the user's saved DNS
        // settings play no part in this probe.
        val holder = DnsConfigHolder(emptyFlow(), testConfig, false)
        // The timer starts after the holder is built, so only the lookup itself is measured.
        val start = System.currentTimeMillis()
        val addresses = holder.dns.lookup(testHost)
        val elapsed = System.currentTimeMillis() - start
        // A lookup that returns no addresses counts as a failure, not a zero-latency success.
        if (addresses.isEmpty()) throw SettingsViewModel.DnsNoAddressesException(testHost)
        elapsed
    }

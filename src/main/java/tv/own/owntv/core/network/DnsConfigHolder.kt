package tv.own.owntv.core.network

import java.net.InetAddress
import java.net.UnknownHostException
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import org.xbill.DNS.ARecord
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Rcode
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.Type

/**
 * The [Dns] every app client resolves through. It starts from [initial] and, when [observe] is
 * true, follows [updates] (the saved DNS settings) so a change applies to the next lookup.
 */
class DnsConfigHolder(updates: Flow<DnsConfig>, initial: DnsConfig, observe: Boolean) {
    @Volatile
    private var resolver: Dns = resolverFor(initial)

    val dns: Dns = Dns { hostname -> resolver.lookup(hostname) }

    init {
        if (observe) {
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                // A saved server that can't be used (an unknown name, a bad DoH URL) fails each lookup, as
                // an unreachable server would, and the next save still applies.
                updates.collect { c ->
                    resolver = runCatching { resolverFor(c) }.getOrElse { e ->
                        Dns { throw UnknownHostException("Unable to resolve host \"$it\": ${e.message}").apply { initCause(e) } }
                    }
                }
            }
        }
    }

    private companion object {
        private val bootstrap by lazy { OkHttpClient() }

        fun resolverFor(c: DnsConfig): Dns = when {
            !c.enabled -> Dns.SYSTEM
            c.dohUrl.isNotBlank() -> DnsOverHttps.Builder().client(bootstrap).url(c.dohUrl.trim().toHttpUrl()).build()
            c.host.isNotBlank() -> ServerDns(c.host.trim(), c.port)
            else -> Dns.SYSTEM
        }
    }

    /** Classic DNS: A and AAAA queries sent to one server. An empty answer is an empty list. */
    private class ServerDns(host: String, port: Int) : Dns {
        private val server = SimpleResolver(host).apply {
            setPort(port)
            timeout = Duration.ofSeconds(5)
        }

        override fun lookup(hostname: String): List<InetAddress> {
            if (hostname.isEmpty()) return emptyList()
            val name = Name.fromString(if (hostname.endsWith(".")) hostname else "$hostname.")
            return listOf(Type.A, Type.AAAA).flatMap { type ->
                val answer = server.send(Message.newQuery(Record.newRecord(name, type, DClass.IN)))
                if (answer.rcode != Rcode.NOERROR) return@flatMap emptyList()
                answer.getSection(Section.ANSWER).mapNotNull {
                    when (it) {
                        is ARecord -> InetAddress.getByAddress(hostname, it.address.address)
                        is AAAARecord -> InetAddress.getByAddress(hostname, it.address.address)
                        else -> null
                    }
                }
            }
        }
    }
}

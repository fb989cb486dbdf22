package tv.own.owntv.core.network

import androidx.datastore.preferences.core.Preferences
import androidx.startup.AppInitializer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okhttp3.internal.platform.PlatformInitializer
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import tv.own.owntv.core.di.UserAgentInterceptor
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.settings.SettingsRepository.Keys
import tv.own.owntv.core.weather.WeatherRepository

/**
 * The HTTP proxy from the saved settings (core/settings/SaveProxy.kt), followed as they change:
 * every connection asks [select], and a 407 gets the saved user's Basic credentials once.
 */
private class SettingsProxy(prefs: Flow<Preferences>) : ProxySelector(), Authenticator {
    private class Saved(val enabled: Boolean, val host: String, val port: Int, val user: String, val pass: String)

    @Volatile
    private var saved = Saved(false, "", 0, "", "")

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            prefs.map {
                Saved(
                    it[Keys.PROXY_ENABLED] ?: false,
                    it[Keys.PROXY_HOST].orEmpty(),
                    it[Keys.PROXY_PORT] ?: 0,
                    it[Keys.PROXY_USER].orEmpty(),
                    it[Keys.PROXY_PASS].orEmpty(),
                )
            }.collect { saved = it }
        }
    }

    override fun select(uri: URI?): List<Proxy> {
        val s = saved
        return if (s.enabled && s.host.isNotBlank() && s.port in 1..65535) {
            listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(s.host, s.port)))
        } else {
            listOf(Proxy.NO_PROXY)
        }
    }

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) = Unit

    override fun authenticate(route: Route?, response: Response): Request? {
        val s = saved
        if (s.user.isBlank() || response.request.header("Proxy-Authorization") != null) return null
        return response.request.newBuilder().header("Proxy-Authorization", Credentials.basic(s.user, s.pass)).build()
    }
}

/**
 * The network clients and services. Koin property `weatherBaseUrl` points the weather service at
 * another server (the stand-in on 127.0.0.1 for tests and the start).
 */
val networkModule = module {
    // okhttp-android's startup initializer, which its library manifest names and no manifest merge adds here:
    // OkHttp reads its public suffix list (DNS-over-HTTPS, cookies) from the app's assets through this context.
    single(createdAtStart = true) {
        AppInitializer.getInstance(androidContext()).initializeComponent(PlatformInitializer::class.java)
    }
    single { ConnectivityObserver(androidContext()) }
    single {
        DnsConfigHolder(get<SettingsRepository>().dnsConfig.distinctUntilChanged(), DnsConfig(), true)
    }
    // The app client: saved DNS and proxy, and a user agent on requests that name none.
    single<OkHttpClient> {
        val proxy = SettingsProxy(get<SettingsRepository>().data)
        OkHttpClient.Builder()
            .dns(get<DnsConfigHolder>().dns)
            .proxySelector(proxy)
            .proxyAuthenticator(proxy)
            .addInterceptor(UserAgentInterceptor())
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
    // The provider clients' requests go through the app client.
    single { HttpClient(get()) }
    // Streams are read for as long as they play.
    single { StreamingHttpClient(get<OkHttpClient>().newBuilder().readTimeout(0, TimeUnit.SECONDS).build()) }
    single {
        WeatherRepository(
            get(),
            getProperty("weatherBaseUrl", WeatherRepository.GEOCODING_BASE),
            getProperty("weatherBaseUrl", WeatherRepository.FORECAST_BASE),
        )
    }
}

package tv.own.owntv.features.settings

import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request

/**
 * Probe an HTTP proxy by routing a HEAD to a public endpoint
 * (`https://www.gstatic.com/generate_204`). Uses a fresh OkHttp client
 * derived from the app client so the proxy can be overridden for this
 * request only. A successful response or 204 = round-trip latency in ms.
 */
internal fun measureProxyLatency(
    model: SettingsViewModel,
    host: String,
    port: Int,
    username: String,
    password: String,
): Result<Long> =
    runCatching {
        // An out-of-range port makes this constructor throw, and runCatching reports that as a
        // failure. Nothing is resolved at this point.
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port))
        val builder = model.okHttpClient
            .newBuilder()
            .proxy(proxy)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
        if (username.isNotBlank()) {
            // If the retried request already carries credentials, returning null stops further
            // retries. The 407 then reaches the status check below and fails.
            builder.proxyAuthenticator { _, response ->
                if (response.request.header("Proxy-Authorization") != null) null
                else response.request
                    .newBuilder()
                    .header("Proxy-Authorization", Credentials.basic(username.trim(), password))
                    .build()
            }
        } else {
            // Replaces any proxy authenticator inherited from the app client, so credentials from
            // elsewhere are never sent.
            builder.proxyAuthenticator(Authenticator.NONE)
        }
        val client = builder.build()
        val request = Request.Builder()
            .url("https://www.gstatic.com/generate_204")
            .head()
            .build()
        // The measured time covers connecting through the proxy, TLS and receiving the response
        // headers.
        val start = System.currentTimeMillis()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful && response.code != 204) {
                throw SettingsViewModel.ProxyHttpException(response.code)
            }
        }
        System.currentTimeMillis() - start
    }

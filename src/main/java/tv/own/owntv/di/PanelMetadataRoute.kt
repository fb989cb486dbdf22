/*
 * Sends requests for two fixed metadata hosts to the panel's metadata.php instead, with the
 * original path as a query parameter and the panel key as a header. Requests to any other host
 * proceed unchanged. Base and key are read from the lambdas on every request, so current
 * PanelConnection values apply.
 */
package tv.own.owntv.di

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.HttpUrl.Companion.toHttpUrl
import tv.own.owntv.features.panel.PanelConnection
import java.io.IOException

/** Redirects metadata requests to the configured panel, dropping the client's api_key. */
class PanelMetadataRoute(
    private val panelBase: () -> String = { PanelConnection.baseUrl },
    private val panelKey: () -> String = { PanelConnection.key },
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val source = request.url
        val isMetadata = source.host in setOf("metadata.example", "metadata-worker.example")
        if (!isMetadata) return chain.proceed(request)
        // A blank base fails the call with an IOException rather than building an invalid URL.
        val base = panelBase().ifBlank { throw IOException("Panel is not configured") }
        val url = "${base}api/metadata.php".toHttpUrl().newBuilder().addQueryParameter("path", source.encodedPath)
        for (name in source.queryParameterNames) {
            if (name == "api_key") continue
            source.queryParameterValues(name).forEach { url.addQueryParameter(name, it) }
        }
        return chain.proceed(
            request.newBuilder().url(url.build())
                .removeHeader("x-owntv-key").removeHeader("x-owntv-client")
                .header("X-OwnTV-Key", panelKey()).build()
        )
    }
}

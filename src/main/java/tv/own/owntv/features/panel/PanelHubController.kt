package tv.own.owntv.features.panel

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * The panel's own pages (sports guide, streams catalogue) in a web view, recoloured with the
 * app's [theme]. [requestedMode] is "sports" or a route under the panel root such as
 * [PanelStreamLink.route]. A page hands a pick back through an `owntv:` link:
 * `owntv://channel/<id>` tunes a channel, `owntv://search?q=<text>` runs a catalogue search,
 * `owntv://close` leaves the hub.
 */
class PanelHubController(
    private val activity: Activity,
    private val requestedMode: String,
    private val onChannelSelected: (Long) -> Unit,
    private val onCatalogSearch: (String) -> Unit,
    private val onCloseRequested: () -> Unit,
    private val theme: PanelHubTheme = PanelHubTheme.Default,
) {
    private var web: WebView? = null

    /** The page the hub opens: the sports guide, or the route it was given. */
    val startUrl: String
        get() = PanelConnection.baseUrl + if (requestedMode == "sports") "sports/" else requestedMode.trimStart('/')

    @SuppressLint("SetJavaScriptEnabled")
    fun createView(): View = WebView(activity).also { view ->
        web = view
        view.setBackgroundColor(theme.background)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handle(request.url)

            override fun onPageFinished(view: WebView, url: String) {
                // The panel's green palette follows the app's accent.
                val css = JSONObject.quote(theme.adapt(""))
                view.evaluateJavascript(
                    "(function(){var s=document.createElement('style');s.textContent=$css;document.head.appendChild(s);})()",
                    null,
                )
            }
        }
        view.loadUrl(startUrl, mapOf(PanelAppAccess.HEADER to PanelAppAccess.KEY))
    }

    /** An `owntv:` link ends the hub with its pick; any other link stays in the web view. */
    internal fun handle(uri: Uri): Boolean {
        if (uri.scheme != "owntv") return false
        when (uri.host) {
            "channel" -> uri.lastPathSegment?.toLongOrNull()?.let(onChannelSelected)
            "search" -> uri.getQueryParameter("q")?.takeIf { it.isNotBlank() }?.let(onCatalogSearch)
            "close" -> onCloseRequested()
        }
        return true
    }

    /** Back walks the pages' history, then leaves the hub. */
    fun back() {
        val view = web
        if (view != null && view.canGoBack()) view.goBack() else onCloseRequested()
    }

    fun pause() {
        web?.onPause()
    }

    fun resume() {
        web?.onResume()
    }

    fun release() {
        web?.destroy()
        web = null
    }
}

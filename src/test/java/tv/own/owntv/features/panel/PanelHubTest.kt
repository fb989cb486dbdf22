package tv.own.owntv.features.panel

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.panel.PanelApiServer

/** The panel hub opens the panel's pages at the configured address and returns the viewer's pick. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PanelHubTest {
    /**
     * The tests append paths such as "sports/" straight onto baseUrl, so it is expected to end
     * with a slash.
     */
    private val panel = PanelApiServer(0, emptyList()).start()

    init {
        // Koin is started in the constructor, so it exists before Robolectric creates the
        // activity; the address ends in dns.php, which the expected URLs below show being dropped.
        startKoin { properties(mapOf("panelBaseUrl" to panel.baseUrl + "dns.php")) }
    }

    @After
    fun tearDown() {
        stopKoin()
        panel.stop()
    }

    private fun open(mode: String) = Robolectric.buildActivity(
        PanelHubActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PanelHubActivity::class.java).putExtra("mode", mode),
    ).setup().get()

    /**
     * The hub's first content child is taken as its WebView; the cast fails the test if the layout
     * puts anything else there.
     */
    private fun web(activity: Activity) = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    private fun click(activity: Activity, link: String) {
        val web = web(activity)
        // A hand-built request marked as a main-frame GET with a user gesture, so the client
        // treats it as a link the viewer followed.
        val request = object : android.webkit.WebResourceRequest {
            override fun getUrl() = Uri.parse(link)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the client handled the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request))
    }

    @Test
    fun sportsPickReturnsTheChannelToTune() {
        val hub = open("sports")
        val web = web(hub)
        assertEquals(panel.baseUrl + "sports/", shadowOf(web).lastLoadedUrl)
        // The page request must carry the app's access key under its header name, read from the
        // shadow's last extra headers.
        assertEquals(PanelAppAccess.KEY, shadowOf(web).lastAdditionalHttpHeaders[PanelAppAccess.HEADER])
        click(hub, "owntv://channel/42")
        assertEquals(Activity.RESULT_OK, shadowOf(hub).resultCode)
        // The -1 default makes a missing extra fail distinctly from any real channel id.
        assertEquals(42L, shadowOf(hub).resultIntent.getLongExtra("channel_id", -1))
        assertTrue(hub.isFinishing)
    }

    @Test
    fun catalogueRouteReturnsTheSearchToRun() {
        val hub = open(PanelStreamLink.route("Heat (1995)", "movie"))
        val web = web(hub)
        // PanelStreamLink.route splits "Heat (1995)" into q=Heat and year=1995, as this expected
        // URL shows.
        assertEquals(panel.baseUrl + "streams/?type=movie&from_home=1&q=Heat&year=1995", shadowOf(web).lastLoadedUrl)
        click(hub, "owntv://search?q=Heat")
        assertEquals("Heat", shadowOf(hub).resultIntent.getStringExtra("search"))
    }

    @Test
    fun panelAddressIsNormalisedToItsRoot() {
        assertEquals("http://127.0.0.1:8080/panel/", PanelAddress.normalize(" http://127.0.0.1:8080/panel/dns.php "))
        // Only surrounding spaces and the trailing file name are dropped; a non-http scheme or
        // user info in the address makes normalize throw.
        assertEquals(true, runCatching { PanelAddress.normalize("ftp://host/") }.isFailure)
        assertEquals(true, runCatching { PanelAddress.normalize("http://user:pw@host/") }.isFailure)
    }
}

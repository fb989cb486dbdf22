/*
 * Checks which setup message displayText picks for an HlsTestResult. A probe outcome decides the
 * text even when the server declares HLS, the declared flag matters only when no probe ran, and
 * with neither the text is "unknown".
 */
package tv.own.owntv.core.setup

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.R
import tv.own.owntv.core.parser.HlsNotServedReason
import tv.own.owntv.core.parser.HlsProbe
import tv.own.owntv.core.parser.XtreamClient.HlsTestResult

@RunWith(RobolectricTestRunner::class)
class SetupTextTest {
    private val res = RuntimeEnvironment.getApplication().resources

    @Test
    fun hlsResultTellsTheProbeBeforeWhatTheServerDeclares() {
        // The server declares HLS, but the probe got HTTP 404. The probe wins, and the status code
        // is put into the message.
        val notServed = HlsTestResult(declared = true, probe = HlsProbe.NotServed(HlsNotServedReason.HttpStatus(404)))
        assertEquals(res.getString(R.string.setup_hls_result_http, 404), displayText(notServed, res))
        assertEquals(res.getString(R.string.setup_hls_result_served), displayText(HlsTestResult(false, HlsProbe.Served), res))
        // With no probe, a declared true falls back to the "declared" message.
        assertEquals(res.getString(R.string.setup_hls_result_declared), displayText(HlsTestResult(true, null), res))
        assertEquals(res.getString(R.string.setup_hls_result_unknown), displayText(HlsTestResult(null, null), res))
    }
}

/*
 * Checks how classifySyncFailure sorts raw failure messages into FriendlySyncFailure kinds. The
 * boolean argument says whether the failed load was a guide, and that decides whether parse errors
 * and empty-feed messages count as guide faults.
 */
package tv.own.owntv.core.util

import org.junit.Assert.assertEquals
import org.junit.Test

class SyncFailureTest {
    @Test
    fun messagesAreReadIntoKinds() {
        // A null message falls back to GENERIC.
        assertEquals(FriendlySyncFailure.GENERIC, classifySyncFailure(null, false))
        assertEquals(FriendlySyncFailure.AUTH, classifySyncFailure("HTTP 401", false))
        // The URL inside the message does not stop the 404 from being read as NOT_FOUND.
        assertEquals(FriendlySyncFailure.NOT_FOUND, classifySyncFailure("HTTP 404 for http://x/epg.xml", true))
        assertEquals(FriendlySyncFailure.SERVER, classifySyncFailure("HTTP 503", false))
        assertEquals(FriendlySyncFailure.UNREACHABLE, classifySyncFailure("Unable to resolve host \"x.example\"", false))
        assertEquals(FriendlySyncFailure.TIMEOUT, classifySyncFailure("timeout", false))
        assertEquals(FriendlySyncFailure.SECURE, classifySyncFailure("SSL handshake aborted", false))
        assertEquals(FriendlySyncFailure.INTERRUPTED, classifySyncFailure("Job was cancelled", false))
    }

    @Test
    fun parseFailuresAreGuideKindsOnlyForAGuideLoad() {
        assertEquals(FriendlySyncFailure.MALFORMED_GUIDE, classifySyncFailure("XML parse error at line 3", true))
        // The same parse message outside a guide load gets no guide kind and ends as GENERIC.
        assertEquals(FriendlySyncFailure.GENERIC, classifySyncFailure("XML parse error at line 3", false))
        // The platform parser's words for a body that is not XML.
        assertEquals(FriendlySyncFailure.MALFORMED_GUIDE, classifySyncFailure("Unexpected token (position:TEXT garbage@1:8 in java.io.InputStreamReader@7d4991ad)", true))
        assertEquals(FriendlySyncFailure.GUIDE_EMPTY, classifySyncFailure("no programmes in feed", true))
    }
}

/*
 * Checks that HttpClient.redactUrl replaces the username and password with *** in query parameters
 * and in the two path segments after live, keeps the rest of the URL, and returns non-URL text
 * unchanged.
 */
package tv.own.owntv.core.network

import org.junit.Assert.assertEquals
import org.junit.Test

class HttpClientTest {
    @Test
    fun redactUrlHidesAccountsButKeepsTheRest() {
        assertEquals(
            "http://host.example:8080/xmltv.php?username=***&password=***&x=1",
            HttpClient.redactUrl("http://host.example:8080/xmltv.php?username=bob&password=secret&x=1"),
        )
        assertEquals(
            "http://host.example/live/***/***/42.ts",
            HttpClient.redactUrl("http://host.example/live/bob/secret/42.ts"),
        )
        assertEquals("not a url", HttpClient.redactUrl("not a url"))
    }
}

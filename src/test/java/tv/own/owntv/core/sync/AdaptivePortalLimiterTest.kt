/*
 * Checks that AdaptivePortalLimiter cuts its limit from 8 to 4 on a throttling failure, leaves it
 * unchanged on other failures, and raises it by one after a run of successes.
 */
package tv.own.owntv.core.sync

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import tv.own.owntv.core.network.HttpClient

class AdaptivePortalLimiterTest {
    /**
     * Only an HTTP 429 counts as throttling.
     */
    private val throttle: (Throwable) -> Boolean = { it is HttpClient.HttpStatusException && it.code == 429 }

    @Test
    fun backsOffOnThrottlingAndRecoversAfterSuccesses() = runBlocking {
        val limiter = AdaptivePortalLimiter(8, throttle)
        // runCatching swallows the rethrown error, so the limit can be read afterwards.
        runCatching { limiter.withPermit { throw HttpClient.HttpStatusException(429, "http://portal") } }
        assertEquals(4, limiter.currentLimit)
        runCatching { limiter.withPermit { throw IllegalStateException("not a throttle") } }
        assertEquals(4, limiter.currentLimit)
        // Eight clean calls at limit 4 lift it to 5.
        repeat(8) { limiter.withPermit { } }
        assertEquals(5, limiter.currentLimit)
    }
}

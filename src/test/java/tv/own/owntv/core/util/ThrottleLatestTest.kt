/*
 * Checks throttleLatest on a flow that emits 1 to 10 every 20 ms: the first value passes at once,
 * the final value is kept, and the order holds.
 */
package tv.own.owntv.core.util

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ThrottleLatestTest {
    @Test
    fun firstPassesAtOnceThenAtMostOnePerPeriodEndingWithTheLast() = runBlocking {
        val source = flow {
            for (i in 1..10) {
                emit(i)
                delay(20)
            }
        }
        val out = source.throttleLatest(120).toList()
        assertEquals(1, out.first())
        assertEquals(10, out.last())
        // About 200 ms of emissions over a 120 ms period leaves room for only a few windows.
        assertTrue("too many values: $out", out.size <= 4)
        assertEquals(out.sorted(), out)
    }
}

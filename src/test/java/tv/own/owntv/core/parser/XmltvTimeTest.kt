/*
 * Checks parseXmltvTime. An offset is subtracted to give UTC epoch milliseconds, a time without an
 * offset reads as UTC, and null, too-short or non-digit input gives 0. A month past 12 rolls into
 * the next year instead of failing.
 */
package tv.own.owntv.core.parser

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmltvTimeTest {
    @Test
    fun offsetIsSubtractedToGiveUtc() {
        // 2026-07-20 15:30 at -0300 is 18:30 UTC.
        assertEquals(1784572200000L, parseXmltvTime("20260720153000 -0300"))
        assertEquals(parseXmltvTime("20260720183000"), parseXmltvTime("20260720153000 -0300"))
    }

    @Test
    fun malformedTimesGiveZero() {
        assertEquals(0L, parseXmltvTime(null))
        assertEquals(0L, parseXmltvTime("2026072015"))
        assertEquals(0L, parseXmltvTime("2026O720153000"))
    }

    @Test
    fun monthThirteenRollsIntoNextYear() {
        assertEquals(parseXmltvTime("20270101000000"), parseXmltvTime("20261301000000"))
    }
}

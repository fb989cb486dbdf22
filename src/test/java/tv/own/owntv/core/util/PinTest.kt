/*
 * Checks that Pin.hash gives the same result for the same PIN and not the PIN itself, and that
 * Pin.verify accepts only the matching PIN and rejects a null hash.
 */
package tv.own.owntv.core.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PinTest {
    @Test
    fun hashIsStableAndOnlyTheRightPinMatches() {
        val stored = Pin.hash("1234")
        assertEquals(stored, Pin.hash("1234"))
        assertNotEquals("1234", stored)
        assertTrue(Pin.verify("1234", stored))
        assertFalse(Pin.verify("1235", stored))
        assertFalse(Pin.verify("1234", null))
    }
}

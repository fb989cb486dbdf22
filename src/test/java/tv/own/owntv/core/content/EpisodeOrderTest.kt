/*
 * Checks that the opening season is the lowest one above 0, falls back to season 0, and is null
 * when there are no seasons.
 */
package tv.own.owntv.core.content

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EpisodeOrderTest {
    @Test
    fun opensOnTheFirstRegularSeasonElseSpecials() {
        assertEquals(2, EpisodeOrder.openingSeason(listOf(0, 3, 2)))
        assertEquals(0, EpisodeOrder.openingSeason(listOf(0)))
        assertNull(EpisodeOrder.openingSeason(emptyList()))
    }
}

/*
 * Checks EPG rules that need no Android: the per-channel shift lookup and the conversion between
 * shown and stored times, collapsing programmes that share a start, and building catch-up URLs for
 * each M3U catch-up type.
 */
package tv.own.owntv.core.epg

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity

class EpgRulesTest {
    private val channel = ChannelEntity(id = 7, sourceId = 1, name = "News", streamUrl = "http://h/live/u/p/42.ts")

    private fun programme(start: Long, title: String = "P") =
        EpgProgrammeEntity(sourceId = 1, epgChannelId = "news", startMs = start, stopMs = start + 3_600_000L, title = title)

    @Test
    fun channelShiftReplacesGlobalAndMovesStoredTimes() {
        // The key is CHANNEL: followed by the channel's id, and its minutes, kept as a string, win
        // over the global 30. Without such a key, the global value is returned.
        val cust = SectionCustomizations(epgShifts = mapOf("CHANNEL:7" to "120"))
        assertEquals(120, EpgShift.minutesFor(cust, channel, 30))
        assertEquals(30, EpgShift.minutesFor(SectionCustomizations(), channel, 30))
        // Stored time is shown time minus the shift: 7,200,000 ms is 120 minutes, so it is stored
        // as 0, and apply adds the 120 minutes back to the start.
        assertEquals(0L, EpgShift.toStored(7_200_000L, 120))
        assertEquals(7_200_000L, EpgShift.apply(programme(0L), 120).startMs)
    }

    @Test
    fun dedupeKeepsFirstProgrammeOfEachStartInOrder() {
        // Two programmes start at 0. A comes first in the input and is kept, and the result is
        // ordered by start, so A precedes B.
        val out = EpgDedupe.collapse(listOf(programme(3_600_000L, "B"), programme(0L, "A"), programme(0L, "A2")))
        assertEquals(listOf("A", "B"), out.map { it.title })
    }

    @Test
    fun m3uCatchupUrlsPerType() {
        val utc = TimeZone.getTimeZone("UTC")
        val start = 1_700_000_000_000L
        // The date and time placeholders are filled from start in the given zone, {utc} from start
        // in epoch seconds, and {duration:60} with the 60 shown.
        assertEquals(
            "http://h/ts/u/p/60/2023-11-14:22-13/42.ts?s=1700000000",
            CatchupUrl.forM3u("x", "default", "http://h/ts/u/p/{duration:60}/{Y}-{m}-{d}:{H}-{M}/42.ts?s={utc}", start, start + 3_600_000L, utc, 0),
        )
        // Only the part before &lutc is compared, which leaves the appended utc value in seconds
        // under test.
        assertEquals("http://h/s.m3u8?a=1&utc=1700000060", CatchupUrl.forM3u("http://h/s.m3u8?a=1", "shift", null, start, start + 60_000L, utc, 1)?.substringBefore("&lutc"))
        assertEquals("http://h/ch/index-1700000000-600.m3u8", CatchupUrl.forM3u("http://h/ch/index.m3u8", "flussonic", null, start, start + 600_000L, utc, 0))
        assertEquals(
            "http://h/timeshift/u/p/30/2023-11-14:22-13/42.ts",
            CatchupUrl.forM3u("http://h/live/u/p/42.ts", "xc", null, start, start + 1_800_000L, utc, 0),
        )
        // Without a catch-up type, no URL is built and null is returned.
        assertNull(CatchupUrl.forM3u("http://h/ch.ts", null, null, start, start + 60_000L, utc, 0))
    }
}

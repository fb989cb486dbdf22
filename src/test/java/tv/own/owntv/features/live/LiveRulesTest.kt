/*
 * Checks the live section's pure rules on plain values, with no Robolectric runner or Koin. Each
 * test feeds fixed clock times, ids and offsets and asserts exact results. The results cover zap
 * timing, rail key storage, catch-up time picking, channel visibility and guide lookup.
 */
package tv.own.owntv.features.live

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.live.CatchupJumps
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.guideSlotAt
import tv.own.owntv.core.live.isChannelVisible
import tv.own.owntv.core.live.liveKeyOf
import tv.own.owntv.core.live.serialize

class LiveRulesTest {
    @Test
    fun zapDebounceWaitsOnlyForRapidPresses() {
        // No previous press never waits. A press 300 ms after the last waits ZAP_TUNE_DELAY_MS,
        // and one 2 000 ms after waits 0.
        assertEquals(0L, zapTuneDelayMs(null, 10_000L))
        assertEquals(ZAP_TUNE_DELAY_MS, zapTuneDelayMs(9_700L, 10_000L))
        assertEquals(0L, zapTuneDelayMs(8_000L, 10_000L))
    }

    @Test
    fun railKeysSurviveTheirStoredForm() {
        val keys = listOf(LiveKey.All, LiveKey.Favorites, LiveKey.Catchup, LiveKey.Folder(42), LiveKey.Custom("c1"))
        // Every key kind, including a folder id and a custom string, must come back equal after
        // serialize then liveKeyOf.
        assertEquals(keys, keys.map { liveKeyOf(serialize(it)) })
        // A non-numeric folder id and an empty text both parse to null rather than to a key.
        assertNull(liveKeyOf("folder:x"))
        assertNull(liveKeyOf(""))
    }

    @Test
    fun manualCatchupTimeStaysInsideTheArchive() {
        val utc = TimeZone.getTimeZone("UTC")
        val now = 1_700_000_000_000L
        val hourAgo = CatchupJumps.pointAt(CatchupJumps.instantFor(3600, now), now, utc)
        // Dividing by 60 then multiplying drops seconds, so the point an hour back must give
        // exactly 3600 s to the minute.
        assertEquals(3600, CatchupJumps.offsetSecOf(hourAgo, now, utc) / 60 * 60)
        // Three days back in a one-day archive clamps to the archive's start; a future time to now.
        val early = CatchupJumps.clampToArchive(hourAgo.copy(daysAgo = 3), now, utc, 86_400)
        assertTrue(CatchupJumps.offsetSecOf(early, now, utc) <= 86_400)
        // This point falls after now in UTC and clamps to an offset of 0 minutes.
        assertEquals(0, CatchupJumps.offsetSecOf(CatchupJumps.clampToArchive(CatchupJumps.Point(0, 23, 59), now, utc, 86_400), now, utc) / 60)
        // Two days of archive offer three selectable days.
        assertEquals(3, CatchupJumps.selectableDays(2 * 86_400))
    }

    @Test
    fun hiddenChannelsAndCategoriesStayOutExceptInTheirOwnFolder() {
        val ch = ChannelEntity(id = 5, sourceId = 1, categoryId = 9, name = "News", streamUrl = "http://x")
        val none = SectionCustomizations()
        assertTrue(isChannelVisible(ch, none, emptySet(), LiveKey.All))
        assertFalse(isChannelVisible(ch, none, setOf(9L), LiveKey.All))
        assertTrue(isChannelVisible(ch, none, setOf(9L), LiveKey.Folder(9)))
        val hidden = SectionCustomizations(hiddenItems = mapOf(CustomizeKeys.channel(ch) to "News"))
        // Hiding the item by its channel key wins over the folder exception.
        assertFalse(isChannelVisible(ch, hidden, emptySet(), LiveKey.Folder(9)))
    }

    @Test
    fun guideSlotIsTheProgrammeCoveringTheInstant() {
        fun p(start: Long, stop: Long) = EpgProgrammeEntity(sourceId = 1, epgChannelId = "a", startMs = start, stopMs = stop, title = "$start")
        // Rows are given out of order: at 150 the 100–200 row is now and the row starting at 200
        // is next.
        val rows = listOf(p(200, 300), p(100, 200))
        assertEquals("100", guideSlotAt(rows, 150)?.now?.title)
        assertEquals("200", guideSlotAt(rows, 150)?.next?.title)
        // At 300 no row covers the instant, because each stop is exclusive, so there is no slot.
        assertNull(guideSlotAt(rows, 300))
    }
}

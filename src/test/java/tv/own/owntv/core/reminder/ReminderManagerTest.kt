/*
 * Checks reminder timing against an in-memory Room database. ReminderManager is built on the
 * database's reminder DAO, rows go in through add, and the due and observe flows are each read
 * once with first(). Dismissing a reminder has to take it out of both flows.
 */
package tv.own.owntv.core.reminder

import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.core.database.OwnTVDatabase

@RunWith(RobolectricTestRunner::class)
class ReminderManagerTest {
    /**
     * allowMainThreadQueries is needed because the runBlocking test bodies run their DAO calls on
     * the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), OwnTVDatabase::class.java)
        .allowMainThreadQueries().build()
    private val reminders = ReminderManager(db.reminderDao())

    @After
    fun tearDown() = db.close()

    @Test
    fun reminderFallsDueLeadMinutesBeforeStartUntilDismissed() = runBlocking {
        val now = System.currentTimeMillis()
        assertTrue(reminders.add(1, 3, "News", "news", "Soon", now + 60_000L, now + 3_600_000L, 2))
        assertTrue(reminders.add(1, 3, "News", "news", "Later", now + 600_000L, now + 3_600_000L, 2))
        // Adding the same programme again with the same times is refused, so add reports false
        // rather than storing a second row.
        assertFalse(reminders.add(1, 3, "News", "news", "Soon", now + 60_000L, now + 3_600_000L, 2))
        // This programme ended an hour before now, so add refuses it.
        assertFalse(reminders.add(1, 3, "News", "news", "Over", now - 7_200_000L, now - 3_600_000L, 2))

        // With a 2-minute lead, "Soon" starts 60 s from now and is already inside its window.
        // "Later" starts 600 s from now, which is still 8 minutes before its window opens.
        val due = reminders.due.first()
        assertEquals(listOf("Soon"), due.map { it.title })
        reminders.dismiss(due.single().id)
        assertEquals(emptyList<String>(), reminders.due.first().map { it.title })
        // observe(now) still lists the reminder that is not yet due, while the dismissed one is
        // gone.
        assertEquals(listOf("Later"), reminders.observe(now).first().map { it.title })
    }
}

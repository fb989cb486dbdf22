/*
 * Checks that UserDataWriter's removals delete rows from an in-memory Room database and leave
 * tombstones behind. The writer is built on the same database's DAOs, so every assertion reads
 * exactly what the writer changed. A fresh database is built for each test instance and closed
 * after the test.
 */
package tv.own.owntv.core.backup

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType

@RunWith(RobolectricTestRunner::class)
class UserDataWriterTest {
    /**
     * Main-thread queries are allowed because the DAO calls run on the test thread inside
     * runBlocking.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), OwnTVDatabase::class.java)
        .allowMainThreadQueries().build()
    private val writer = UserDataWriter(db.historyDao(), db.progressDao(), db.tombstoneDao())

    @After
    fun close() = db.close()

    @Test
    fun removingAMovieFromHistoryDropsItsRowAndProgressAndRemembersBoth() = runBlocking {
        db.historyDao().record(WatchHistoryEntity(1, MediaType.MOVIE, 5))
        db.historyDao().record(WatchHistoryEntity(1, MediaType.SERIES, 9))
        // A position of 10 out of 100 gives the movie a progress row for clearProgress to remove.
        db.progressDao().save(PlaybackProgressEntity(profileId = 1, mediaType = MediaType.MOVIE, itemId = 5, positionMs = 10, durationMs = 100))

        writer.removeHistory(1, MediaType.MOVIE, 5)
        writer.clearProgress(1, MediaType.MOVIE, 5)
        // The series entry is removed through its own call, with no item type passed.
        writer.removeSeriesHistory(1, 9)

        assertTrue(db.historyDao().getForProfileType(1, MediaType.MOVIE).isEmpty())
        assertTrue(db.historyDao().getForProfileType(1, MediaType.SERIES).isEmpty())
        assertEquals(null, db.progressDao().get(1, MediaType.MOVIE, 5))
        assertNotNull(db.tombstoneDao().deletedAt(1, "prog", tombstoneIdentity(MediaType.MOVIE, 5)))
        // The three removal calls leave three tombstones in total.
        assertEquals(3, db.tombstoneDao().count())
    }
}

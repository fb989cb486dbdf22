/*
 * Checks the shell rail's data by building ProfileRailsTransform and SourceCountsTransform
 * directly from an in-memory Room database's DAOs, with no view model involved. Each transform is
 * called as a function with a flow collector and emits into a flow, and the test keeps only the
 * first value. The first test seeds an adult-named live category, a channel watched by both an
 * adult and a kids profile, and one running download. The second seeds a source whose syncMovies
 * flag is off but which still has a movie row. Every test gets a fresh database, and close() shuts
 * it.
 */
package tv.own.owntv.features.shell

import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.repository.ActiveProfileSources

/** The rail's counts and detail lines: the last channel a profile may see, and the running downloads' progress. */
@RunWith(RobolectricTestRunner::class)
class RailDetailsTest {
    /**
     * allowMainThreadQueries lets the DAO calls made inside runBlocking on the test thread pass
     * Room's main-thread check.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), OwnTVDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    private suspend fun detailsFor(pid: Long): RailDetails {
        // ProfileRailsTransform takes eight DAOs, all from the same database that the test seeded.
        val transform = ProfileRailsTransform(
            db.historyDao(), db.downloadDao(), db.channelDao(), db.profileDao(),
            db.categoryDao(), db.movieDao(), db.progressDao(), db.seriesDao(),
        )
        // first() takes the first RailDetails emitted and then cancels the flow, so a transform
        // that keeps observing the database does not hold up the test.
        return flow { transform(this, pid) }.first()
    }

    @Test
    fun lastChannelIsHiddenFromAKidsProfileWhenItsCategoryIsAdult() = runBlocking {
        val sid = db.sourceDao().insert(SourceEntity(name = "S", type = SourceType.M3U, url = "http://127.0.0.1/"))
        // insertAll returns the new row ids, and single() takes the one id of the adult category.
        val adult = db.categoryDao().insertAll(listOf(CategoryEntity(sourceId = sid, type = MediaType.LIVE, name = "XXX Adult"))).single()
        db.channelDao().insertAll(listOf(ChannelEntity(sourceId = sid, categoryId = adult, name = "Night", streamUrl = "u")))
        // The channel's id is read back from the table, because the insertAll call above discards
        // its result.
        val channelId = db.channelDao().snapshotAll(listOf(sid), 10).single().id
        val grown = db.profileDao().insert(ProfileEntity(name = "A"))
        val kid = db.profileDao().insert(ProfileEntity(name = "K", isKids = true))
        // Both profiles record the same live channel, so the only difference between them is
        // isKids.
        for (pid in listOf(grown, kid)) db.historyDao().record(WatchHistoryEntity(profileId = pid, mediaType = MediaType.LIVE, contentId = channelId))
        // The running download has 25 of 100 bytes, which gives the expected progress of 25 / 100
        // = 0.25.
        db.downloadDao().upsert(DownloadEntity(profileId = grown, mediaType = MediaType.MOVIE, itemId = 1, title = "M", status = DownloadStatus.RUNNING, downloadedBytes = 25, totalBytes = 100, filePath = "f"))

        val details = detailsFor(grown)
        assertEquals("Night", details.lastChannel)
        assertEquals(1, details.downloading)
        assertEquals(0.25f, details.downloadProgress)
        // The kids profile watched the same channel, yet gets no last channel because that channel
        // sits in the adult category.
        assertNull(detailsFor(kid).lastChannel)
    }

    @Test
    fun sectionCountsOnlyTakeTheSourcesThatCarryTheSection() = runBlocking {
        // syncMovies is false even though a movie row is inserted for this source below.
        val source = SourceEntity(name = "S", type = SourceType.M3U, url = "http://127.0.0.1/", syncMovies = false)
        val sid = db.sourceDao().insert(source)
        db.channelDao().insertAll(listOf(ChannelEntity(sourceId = sid, name = "One", streamUrl = "u")))
        db.movieDao().insertAll(listOf(MovieEntity(sourceId = sid, name = "Film", streamUrl = "m")))
        val pid = db.profileDao().insert(ProfileEntity(name = "A"))
        // This download gives no byte counts, but its RUNNING status is enough for it to count
        // under DOWNLOADS.
        db.downloadDao().upsert(DownloadEntity(profileId = pid, mediaType = MediaType.MOVIE, itemId = 1, title = "M", status = DownloadStatus.RUNNING, filePath = "f"))

        val transform = SourceCountsTransform(db.channelDao(), db.movieDao(), db.seriesDao(), db.downloadDao())
        // The inserted entity still holds its default id, so a copy carrying the row's real id sid
        // is what the transform receives.
        val counts = flow { transform(this, ActiveProfileSources(pid, listOf(source.copy(id = sid)))) }.first()
        // MOVIES counts 0 even though one movie row exists, because the source does not carry
        // movies. SERIES is 0 because no series were inserted, and DOWNLOADS is 1 for the
        // profile's running download.
        assertEquals(mapOf(MainSection.LIVE_TV to 1, MainSection.MOVIES to 0, MainSection.SERIES to 0, MainSection.DOWNLOADS to 1), counts)
    }
}

/*
 * Tests that the Watch Next row on the Android TV home follows playback progress, live viewing and
 * the home switch. It uses LauncherIntegrationRepository from Koin on an in-memory Room database.
 * A ContentProvider registered under the TV provider's authority keeps Watch Next rows in an
 * in-memory SQLite table, and the test reads them back through the content resolver. Expected ids
 * take the form profile:TYPE:itemId and are read with the newest engagement first.
 */
package tv.own.owntv.core.launcher

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.tv.TvContract.WatchNextPrograms
import android.net.Uri
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.databaseModule
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository

/** The host's TV provider, as far as the Watch Next table goes: rows kept in SQLite. */
class TvProviderStandIn : ContentProvider() {
    /**
     * Set in onCreate, which Robolectric runs when the provider is set up, before any query.
     */
    private lateinit var db: SQLiteDatabase
    /**
     * These columns, declared without types, are the only ones the table has besides _id.
     */
    private val columns = listOf(
        WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, WatchNextPrograms.COLUMN_TYPE, WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE,
        WatchNextPrograms.COLUMN_TITLE, WatchNextPrograms.COLUMN_EPISODE_TITLE, WatchNextPrograms.COLUMN_POSTER_ART_URI,
        WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, WatchNextPrograms.COLUMN_DURATION_MILLIS,
        WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, WatchNextPrograms.COLUMN_INTENT_URI,
    )
    override fun onCreate(): Boolean {
        // A null path gives an in-memory database, so rows last only as long as this provider
        // instance.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE watch_next (_id INTEGER PRIMARY KEY, ${columns.joinToString()})")
        return true
    }
    /**
     * The new row id is appended to the caller's uri, which is the form a content provider insert
     * returns.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, db.insert("watch_next", null, values).toString())
    /**
     * The uri is ignored: every query runs against the one table with the caller's projection,
     * selection and order.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        db.query("watch_next", p, s, a, null, null, o)
    override fun delete(uri: Uri, s: String?, a: Array<String>?): Int = db.delete("watch_next", s, a)
    /**
     * Updates change nothing and report zero rows.
     */
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?): Int = 0
    override fun getType(uri: Uri): String? = null
}

@RunWith(RobolectricTestRunner::class)
class LauncherIntegrationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lets DAO calls made on the test thread run without Room rejecting them.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).allowMainThreadQueries().build()
    private val koin = startKoin {
        androidContext(app)
        modules(coreModule, databaseModule, module { single { db } })
    }.koin

    @After
    fun close() { stopKoin(); db.close() }

    private fun ids(): List<String> {
        // Only the internal provider id is read, newest engagement first, so each assertion checks
        // both which rows exist and their order.
        val c = app.contentResolver.query(WatchNextPrograms.CONTENT_URI, arrayOf(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID),
            null, null, "${WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS} DESC")!!
        return c.use { buildList { while (it.moveToNext()) add(it.getString(0)) } }
    }

    @Test
    fun continueWatchingRowFollowsWatchingAndTheSwitch() = runBlocking {
        Robolectric.setupContentProvider(TvProviderStandIn::class.java, "android.media.tv")
        val pid = db.profileDao().insert(ProfileEntity(name = "P"))
        val sid = db.sourceDao().insert(SourceEntity(name = "S", type = SourceType.M3U, url = "http://127.0.0.1/"))
        db.movieDao().insertAll(listOf(
            MovieEntity(id = 1, sourceId = sid, name = "Half way", streamUrl = "m1"),
            MovieEntity(id = 2, sourceId = sid, name = "Nearly done", streamUrl = "m2"),
        ))
        db.channelDao().insertAll(listOf(ChannelEntity(id = 9, sourceId = sid, name = "News", streamUrl = "c", remoteId = "c9")))
        // Series and episodes are written as raw SQL, so these column lists must match those
        // tables' schema for the inserts to succeed.
        db.openHelper.writableDatabase.execSQL("INSERT INTO series (id, sourceId, name, sortOrder, contentHash, canonicalTitle, titleSignature, qualityRank) VALUES (3, $sid, 'Show', 0, 0, '', '', 0)")
        db.openHelper.writableDatabase.execSQL("INSERT INTO episodes (id, seriesId, seasonNumber, episodeNumber, streamUrl) VALUES (30, 3, 1, 1, 'e1'), (31, 3, 1, 2, 'e2')")
        val progress = db.progressDao()
        progress.save(PlaybackProgressEntity(pid, MediaType.MOVIE, 1, positionMs = 50_000, durationMs = 100_000, updatedAt = 1_000))
        // Past nine tenths: finished, so not offered.
        progress.save(PlaybackProgressEntity(pid, MediaType.MOVIE, 2, positionMs = 95_000, durationMs = 100_000, updatedAt = 5_000))
        // Only the latest episode of the series counts.
        progress.save(PlaybackProgressEntity(pid, MediaType.EPISODE, 30, seriesId = 3, positionMs = 10, durationMs = 100, updatedAt = 2_000))
        // Episode 31 at 3,000 is newer than episode 30 at 2,000 and movie 1 at 1,000, so it comes
        // first in the expected order.
        progress.save(PlaybackProgressEntity(pid, MediaType.EPISODE, 31, seriesId = 3, positionMs = 20, durationMs = 100, updatedAt = 3_000))
        val repo = koin.get<LauncherIntegrationRepository>()
        // The settings store outlives a test in this process: start from the switch's default, on.
        val settings = koin.get<SettingsRepository>()
        settings.setAndroidTvHomeEnabled(true)

        repo.refreshProfile(pid, true)
        assertEquals(listOf("$pid:EPISODE:31", "$pid:MOVIE:1"), ids())

        // Watching live stops: the channel comes to the front.
        db.historyDao().record(WatchHistoryEntity(pid, MediaType.LIVE, 9, watchedAt = 4_000))
        // The live entry at 4,000 is the newest engagement, so it sorts ahead of the episode and
        // the movie.
        repo.refreshRecentLive(pid)
        assertEquals(listOf("$pid:LIVE:9", "$pid:EPISODE:31", "$pid:MOVIE:1"), ids())

        // The switch off clears the row and keeps it empty.
        settings.setAndroidTvHomeEnabled(false)
        repo.clearProfile(pid)
        repo.refreshProfile(pid, true)
        assertEquals(emptyList<String>(), ids())
        // Once the switch is back on, a refresh restores all three rows, the live channel
        // included.
        settings.setAndroidTvHomeEnabled(true)
        repo.refreshProfile(pid, true)
        assertEquals(3, ids().size)
    }
}

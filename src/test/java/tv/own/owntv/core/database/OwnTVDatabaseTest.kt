/*
 * Runs the DAO queries of OwnTVDatabase against an in-memory Room database: favourites, playback
 * progress, content order, recordings, EPG, channel full-text search, playback preferences,
 * tombstones and the Koin database module. Most tests start from seed, then check conflict
 * handling, orphan purges, exports and joins through each DAO's own methods. The Koin test builds
 * its own database from databaseModule, then closes it and Koin itself.
 */
package tv.own.owntv.core.database

import androidx.room.Room
import androidx.room.useWriterConnection
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.resolveExistingProfileId
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.ContentOrderEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.ProfileSourceCrossRef
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.RecordingStatus
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.createEpgIndexes

@RunWith(RobolectricTestRunner::class)
class OwnTVDatabaseTest {
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), OwnTVDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    /** A profile linked to a source holding one channel, one movie and one series with an episode. */
    private suspend fun seed(): Seed {
        val pid = db.profileDao().insert(ProfileEntity(name = "P"))
        val sid = db.sourceDao().insert(SourceEntity(name = "S", type = SourceType.M3U, url = "http://127.0.0.1/"))
        db.sourceDao().link(ProfileSourceCrossRef(pid, sid))
        db.channelDao().insertAll(listOf(ChannelEntity(sourceId = sid, name = "Sky Sport News", streamUrl = "u", remoteId = "c1")))
        db.movieDao().insertAll(listOf(MovieEntity(sourceId = sid, name = "M", streamUrl = "m")))
        // Series and episode rows are written with raw SQL that lists every column. Episode 7
        // belongs to series 1, which the progress test relies on.
        db.openHelper.writableDatabase.execSQL("INSERT INTO series (id, sourceId, name, sortOrder, contentHash, canonicalTitle, titleSignature, qualityRank) VALUES (1, $sid, 'S', 0, 0, '', '', 0)")
        db.openHelper.writableDatabase.execSQL("INSERT INTO episodes (id, seriesId, seasonNumber, episodeNumber, streamUrl) VALUES (7, 1, 1, 1, 'e')")
        // Rows are read back so their generated ids are known. single fails the seed if there is
        // not exactly one row.
        return Seed(pid, sid, db.channelDao().snapshotAll(listOf(sid), 10).single(), db.movieDao().searchList("", listOf(sid), 10).single())
    }

    private data class Seed(val pid: Long, val sid: Long, val channel: ChannelEntity, val movie: MovieEntity)

    @Test
    fun favouritesKeepTheFirstAddAndLoseItemsThatAreGone() = runBlocking {
        val s = seed()
        val fav = db.favoriteDao()
        fav.add(FavoriteEntity(s.pid, MediaType.LIVE, s.channel.id, addedAt = 1))
        /**
         * A second add of the same favourite keeps the first addedAt, as the next assertion
         * checks.
         */
        fav.add(FavoriteEntity(s.pid, MediaType.LIVE, s.channel.id, addedAt = 2))
        fav.add(FavoriteEntity(s.pid, MediaType.MOVIE, s.movie.id, addedAt = 3))
        /**
         * Series 99 does not exist, so purgeOrphans removes this favourite.
         */
        fav.add(FavoriteEntity(s.pid, MediaType.SERIES, 99, addedAt = 4))
        assertEquals(1L, fav.addedAt(s.pid, MediaType.LIVE, s.channel.id))
        fav.purgeOrphans()
        assertEquals(listOf(s.movie.id), fav.observeFavoriteIds(s.pid, MediaType.MOVIE).first())
        assertEquals(1, fav.count(s.pid, MediaType.LIVE).first())
        assertEquals(0, fav.count(s.pid, MediaType.SERIES).first())
        /**
         * The channel DAO's favourite count for the profile over the linked source agrees with the
         * favourite table.
         */
        assertEquals(1, db.channelDao().countFavorites(s.pid, listOf(s.sid)).first())
    }

    @Test
    fun progressResumesAndFollowsTheEpisodeSnapshot() = runBlocking {
        val s = seed()
        val progress = db.progressDao()
        progress.save(PlaybackProgressEntity(s.pid, MediaType.MOVIE, s.movie.id, positionMs = 5_000, durationMs = 60_000, updatedAt = 10))
        // This update is stamped at 5, which is older than the saved 10, so the position stays at
        // 5000.
        progress.updateIfNewer(s.pid, MediaType.MOVIE, s.movie.id, 1_000, 60_000, at = 5)
        assertEquals(5_000L, progress.get(s.pid, MediaType.MOVIE, s.movie.id)?.positionMs)
        progress.save(PlaybackProgressEntity(s.pid, MediaType.EPISODE, 7, seriesId = 1, positionMs = 1, durationMs = 2))
        // Episode 8 has no row, so purgeOrphans drops its progress and only episode 7 remains.
        progress.save(PlaybackProgressEntity(s.pid, MediaType.EPISODE, 8, seriesId = 1, positionMs = 1, durationMs = 2))
        progress.purgeOrphans()
        assertEquals(listOf(7L), progress.episodeIdsWithProgress(s.pid, 1))
        // The export for the source covers both the movie progress and the episode progress, with
        // the movie first.
        assertEquals(listOf("MOVIE", "EPISODE"), progress.exportRowsForSource(s.sid).map { it.mediaType })
        assertEquals(1L, progress.observeLatestEpisodeProgressPerSeries(s.pid).first().single().seriesId)
    }

    @Test
    fun contentOrderReplacesAContextAndExportsThroughTheGroups() = runBlocking {
        val s = seed()
        val order = db.contentOrderDao()
        // The category is stored with type CHANNEL, yet observing LIVE categories returns it
        // later.
        db.openHelper.writableDatabase.execSQL("INSERT INTO categories (id, sourceId, type, remoteId, name, sortOrder) VALUES (3, ${s.sid}, 'CHANNEL', 'r3', 'News', 0)")
        order.replaceContext(s.pid, MediaType.LIVE, "k", listOf(ContentOrderEntity(s.pid, MediaType.LIVE, "k", 3, 0), ContentOrderEntity(s.pid, MediaType.LIVE, "k", 42, 1)))
        // Replacing the context again removes both earlier rows, including the one for the unknown
        // item 42, and leaves a single row.
        order.replaceContext(s.pid, MediaType.LIVE, "k", listOf(ContentOrderEntity(s.pid, MediaType.LIVE, "k", s.channel.id, 0)))
        assertTrue(order.exists(s.pid, MediaType.LIVE, "k", s.channel.id))
        assertEquals(1, order.getAllOnce().size)
        order.insertAll(listOf(ContentOrderEntity(s.pid, MediaType.LIVE, "cats", 3, 0)))
        // The export joins the row to category 3 and carries its remoteId r3 together with the
        // LIVE type.
        val row = order.exportRowsForSource(s.sid).single { it.contextKey == "cats" }
        assertEquals("r3" to MediaType.LIVE, row.remoteId to row.mediaType)
        order.insertAll(listOf(ContentOrderEntity(s.pid, MediaType.MOVIE, "m", s.movie.id, 0)))
        // Deleting the channel by remote id leaves the k context pointing at nothing.
        db.channelDao().deleteByRemoteIds(s.sid, listOf("c1"))
        order.purgeOrphans()
        // After the purge only the movie context remains. The cats row goes too, even though
        // category 3 still exists.
        assertEquals(listOf("m"), order.getAllOnce().map { it.contextKey })
        assertEquals(listOf(3L), db.categoryDao().observe(listOf(s.sid), MediaType.LIVE).first().map(CategoryEntity::id))
    }

    @Test
    fun recordingsEpgAndChannelSearchRunTheirSql() = runBlocking {
        val s = seed()
        val rec = db.recordingDao()
        val id = rec.upsert(
            RecordingEntity(
                profileId = s.pid, sourceId = s.sid, channelId = s.channel.id, channelName = "C", streamUrl = "u", title = "T",
                programmeStartMs = 0, programmeStopMs = 10, startMs = 0, stopMs = 10, status = RecordingStatus.RECORDING,
            ),
        )
        // The recording stops at 10, so it is due at 1000.
        assertEquals(listOf(id), rec.dueAt(1_000).map { it.id })
        db.epgDao().upsertProgrammes(listOf(EpgProgrammeEntity(sourceId = s.sid, epgChannelId = "e", startMs = 0, stopMs = 10, title = "a vs b", contentHash = 5)))
        assertEquals(5, db.epgDao().epgHashesForChannel(s.sid, "e").single().contentHash)
        // createEpgIndexes runs on the writer connection. The prefix query sky* spo* then finds
        // the seeded channel.
        db.useWriterConnection { it.createEpgIndexes() }
        assertEquals(listOf("Sky Sport News"), db.channelDao().searchListDetailedFts("sky* spo*", listOf(s.sid), 10).map { it.channel.name })
    }

    @Test
    fun playbackPrefsKeepNoEmptyRowsAndTombstonesKeepTheNewest() = runBlocking {
        val prefs = db.playbackPrefsDao()
        // Setting zoom to null on a missing row creates no row.
        prefs.setZoom(1, "7:MOVIE:a", null)
        assertEquals(0, prefs.getAllOnce().size)
        prefs.setZoom(1, "7:MOVIE:a", "FILL")
        prefs.setVolume(1, "7:MOVIE:b", 3)
        // The sourceId 7 comes from the content key's leading number, since only the key is
        // passed.
        assertEquals(7L, prefs.get(1, "7:MOVIE:a")?.sourceId)
        prefs.clearZoom()
        // Clearing zoom deletes row a, which held nothing else, and keeps row b for its volume.
        assertEquals(listOf("7:MOVIE:b"), prefs.getAllOnce().map { it.contentKey })
        assertEquals(0, prefs.observeZoomCount().first())
        val tombstones = db.tombstoneDao()
        listOf("a", "b", "c").forEach { tombstones.record(1, "fav", it, 0) }
        // Recording a again moves its time to 1, the newest.
        tombstones.record(1, "fav", "a", 1)
        tombstones.prune(2)
        // prune(2) keeps two tombstones: a, which is the newest, and c. b is tied with c at 0 and
        // is removed.
        assertEquals(setOf("a", "c"), tombstones.getAllOnce().map { it.identity }.toSet())
    }

    @Test
    fun koinProvidesTheDatabaseAndItsDaos() = runBlocking {
        // Starts Koin with only databaseModule. The finally block closes the database and stops
        // Koin even when an assertion fails.
        val koin = startKoin { androidContext(RuntimeEnvironment.getApplication()); modules(databaseModule) }.koin
        try {
            val profiles = koin.get<ProfileDao>()
            // With no profiles, asking for profile 5 gives null.
            assertNull(profiles.resolveExistingProfileId(5))
            val id = profiles.insert(ProfileEntity(name = "A"))
            // Once any profile exists, the missing id 5 resolves to it.
            assertEquals(id, profiles.resolveExistingProfileId(5))
        } finally {
            koin.get<OwnTVDatabase>().close()
            stopKoin()
        }
    }
}

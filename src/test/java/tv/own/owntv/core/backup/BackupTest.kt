/*
 * Tests backing up on one install and restoring on another, with each install's data in its own
 * in-memory Room database. Install A is built by the app's Koin modules. Install B's resolver and
 * manager are built by hand over B's DAOs, and take only one argument from A's Koin. The tests
 * cover a sealed backup, from which user data is only applied once B has synced the catalogue, and
 * tombstones that spare newer local data. They also cover restoring manual orders, a plain backup
 * that drops credentials, and the backup page's view model over the companion server.
 */
package tv.own.owntv.core.backup

import androidx.lifecycle.viewModelScope
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.core.backup.BackupManager.Section
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ContentOrderEntity
import tv.own.owntv.core.database.entity.CustomCategoryMemberEntity
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.ProfileSourceCrossRef
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.SeriesSortOrderEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.di.allModules
import tv.own.owntv.drainStores
import tv.own.owntv.core.companion.CompanionController
import tv.own.owntv.core.companion.CompanionServerState
import tv.own.owntv.features.settings.BackupViewModel
import tv.own.owntv.until

/**
 * Backing up on one install (joined by the app's Koin modules) and restoring on another: a second
 * database with the same classes (Koin modules hold their singletons, so a second Koin would share them).
 */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Each test instance starts Koin here, and tearDown stops it, so every test gets new
     * singletons. The extra module, listed after allModules, takes the place of the database and
     * the HTTP client.
     */
    private val a: Koin = startKoin {
        androidContext(context)
        modules(allModules + module {
            // Main-thread queries are allowed because the tests call the DAOs directly from
            // runBlocking on the test thread.
            single { Room.inMemoryDatabaseBuilder(context, OwnTVDatabase::class.java).allowMainThreadQueries().build() }
            single { OkHttpClient() }
        })
    }.koin
    private val dbA = a.get<OwnTVDatabase>()
    private val dbB = Room.inMemoryDatabaseBuilder(context, OwnTVDatabase::class.java).allowMainThreadQueries().build()
    private val resolverB = UserDataResolver(
        context, dbB.favoriteDao(), dbB.progressDao(), dbB.historyDao(), dbB.seriesSortOrderDao(), dbB.contentOrderDao(),
        dbB.customCategoryDao(), dbB.tombstoneDao(), dbB.userDataKeyDao(),
    )
    /**
     * Every DAO and the resolver come from dbB, so a restore through managerB writes only into B's
     * database.
     */
    private val managerB = BackupManager(
        dbB.profileDao(), dbB.sourceDao(), dbB.metadataDao(), a.get(), dbB.favoriteDao(), dbB.historyDao(),
        dbB.progressDao(), dbB.tombstoneDao(), dbB.userDataKeyDao(), resolverB,
    )

    @After
    fun tearDown() {
        // The app scope from Koin is cancelled before the databases close, so its background work
        // does not run against a closed database. stopKoin comes last, so the next test's
        // startKoin can start again.
        a.get<CoroutineScope>().cancel()
        dbA.close()
        dbB.close()
        stopKoin()
    }

    /**
     * User data is later found by the movie's source and its remote id, which is m1 here.
     */
    private fun movie(sourceId: Long) = MovieEntity(sourceId = sourceId, name = "Heat", streamUrl = "m", remoteId = "m1")

    @Test
    fun sealedBackupRestoresProfilesSourcesAndUserDataOnAnotherInstall() = runBlocking {
        val pid = dbA.profileDao().insert(ProfileEntity(name = "Anna"))
        val sid = dbA.sourceDao().insert(SourceEntity(name = "Box", type = SourceType.XTREAM, url = "http://127.0.0.1:1/", username = "u", password = "secret"))
        dbA.sourceDao().link(ProfileSourceCrossRef(pid, sid))
        dbA.movieDao().insertAll(listOf(movie(sid)))
        // The movie's local id is assigned by the database, so it is looked up by source and
        // remote id.
        val mid = dbA.userDataKeyDao().movieId(sid, "m1")!!
        dbA.favoriteDao().add(FavoriteEntity(pid, MediaType.MOVIE, mid, 1_000, sid))
        dbA.progressDao().save(PlaybackProgressEntity(pid, MediaType.MOVIE, mid, null, 5_000, 60_000, 2_000))
        val file = File(context.cacheDir, "owntv-backup.json")
        val manager = a.get<BackupManager>()
        // The export is sealed with a password and carries sources, favourites and resume points.
        manager.export(file, setOf(Section.SOURCES, Section.FAVORITES, Section.RESUME), "pw")

        // A wrong password fails the inspection with WrongPasswordException rather than with a
        // parse error.
        assertTrue(manager.inspect(file, "wrong").exceptionOrNull() is BackupContainer.WrongPasswordException)
        val inspection = manager.inspect(file, "pw").getOrThrow()
        assertEquals(setOf(Section.SOURCES, Section.FAVORITES, Section.RESUME), inspection.sections)
        assertTrue(inspection.sealed)
        // The file is inspected on the install that wrote it, so it is not flagged as coming from
        // another device.
        assertFalse(inspection.otherDevice)

        // The other install knows the same person under another id and has not synced the catalogue yet.
        dbB.profileDao().insert(ProfileEntity(name = "Guest"))
        // The assertions below show the backup's profile is matched to this one, despite the
        // leading space and the lower case. B keeps two profiles rather than gaining a third.
        val bPid = dbB.profileDao().insert(ProfileEntity(name = " anna"))
        managerB.restore(file, "pw", inspection.sections)
        val source = dbB.sourceDao().getAllOnce().single()
        // A sealed backup brings the source's password back.
        assertEquals("secret", source.password)
        assertEquals(listOf(source.id), dbB.sourceDao().sourceIdsForProfile(bPid))
        assertEquals(2, dbB.profileDao().getAllOnce().size)

        // Only now does B hold the movie, under B's own local id.
        dbB.movieDao().insertAll(listOf(movie(source.id)))
        val bMid = dbB.userDataKeyDao().movieId(source.id, "m1")!!
        // The restored favourite waits unapplied while B has no movie for that source and remote
        // id; resolvePending applies it once the movie exists.
        assertFalse(dbB.favoriteDao().exists(bPid, MediaType.MOVIE, bMid))
        resolverB.resolvePending()
        assertTrue(dbB.favoriteDao().exists(bPid, MediaType.MOVIE, bMid))
        assertEquals(5_000L, dbB.progressDao().get(bPid, MediaType.MOVIE, bMid)?.positionMs)
    }

    @Test
    fun aDeletionFromAnotherDeviceKeepsAResumePointAndWatchMadeHereSinceThen() = runBlocking {
        val pid = dbA.profileDao().insert(ProfileEntity(name = "Anna"))
        val sid = dbA.sourceDao().insert(SourceEntity(name = "Box", type = SourceType.XTREAM, url = "http://127.0.0.1:1/", username = "u"))
        dbA.movieDao().insertAll(listOf(movie(sid)))
        val mid = dbA.userDataKeyDao().movieId(sid, "m1")!!
        dbA.progressDao().save(PlaybackProgressEntity(pid, MediaType.MOVIE, mid, null, 5_000, 60_000, 2_000))
        dbA.historyDao().record(WatchHistoryEntity(pid, MediaType.MOVIE, mid, 2_000))
        // Each tombstone, of the given kind, names the movie by profile, source and remote id, and
        // is stamped 1_000.
        fun tomb(kind: String) = JSONObject().put("kind", "tomb").put("k", kind).put("p", pid).put("t", "MOVIE").put("s", sid).put("rid", "m1").put("at", 1_000)
        a.get<UserDataResolver>().applyTombstones(JSONArray().put(tomb("prog")).put(tomb("his")))
        // The progress and history rows carry 2_000, later than the tombstones, and both survive.
        assertEquals(5_000L, dbA.progressDao().get(pid, MediaType.MOVIE, mid)?.positionMs)
        assertEquals(1, dbA.historyDao().getForProfileType(pid, MediaType.MOVIE).size)
    }

    @Test
    fun manualReorderComesBackFromARestore() = runBlocking {
        val pid = dbA.profileDao().insert(ProfileEntity(name = "Anna"))
        val sid = dbA.sourceDao().insert(SourceEntity(name = "Box", type = SourceType.XTREAM, url = "http://127.0.0.1:1/", username = "u"))
        dbA.sourceDao().link(ProfileSourceCrossRef(pid, sid))
        dbA.movieDao().insertAll(listOf(movie(sid), movie(sid).copy(remoteId = "m2")))
        val (m1, m2) = listOf("m1", "m2").map { dbA.userDataKeyDao().movieId(sid, it)!! }
        val series = dbA.seriesDao().insertSeriesReturningIds(listOf(SeriesEntity(sourceId = sid, name = "Dark", remoteId = "s1"))).single()
        val orders = dbA.contentOrderDao()
        val ctx = "MOVIE:category:$sid:c1"
        // m2 is placed before m1, against their insert order, so only a restored manual order
        // gives this sequence.
        orders.replaceContext(pid, MediaType.MOVIE, ctx, listOf(m2, m1).mapIndexed { i, id -> ContentOrderEntity(pid, MediaType.MOVIE, ctx, id, i) })
        dbA.customCategoryDao().upsertMembers(listOf(CustomCategoryMemberEntity(profileId = pid, mediaType = MediaType.MOVIE, contextKey = "MOVIE:custom:x", itemId = m2, position = 0)))
        dbA.seriesSortOrderDao().upsert(SeriesSortOrderEntity(pid, series, episodesDescending = true))
        // The orders are taken before the export, so they can be compared after the restore.
        val ordered = orders.getAllOnce().toSet()
        val file = File(context.cacheDir, "owntv-order.json")
        val manager = a.get<BackupManager>()
        manager.export(file, setOf(Section.SOURCES, Section.MANUAL_REORDER), null)

        // The category order, the custom category members and the series sort order are each
        // removed before the restore, so the assertions show the restore brings all three back.
        orders.clearContext(pid, MediaType.MOVIE, ctx)
        dbA.customCategoryDao().deleteContext(pid, "MOVIE:custom:x")
        dbA.seriesSortOrderDao().purgeSnapshotOrphan(pid, series)
        manager.restore(file, null, manager.inspect(file, null).getOrThrow().sections)
        assertEquals(ordered, orders.getAllOnce().toSet())
        // The custom category's member is keyed as the media type followed by the item id.
        assertEquals(listOf("MOVIE:$m2"), dbA.customCategoryDao().stableItemKeys(pid, "MOVIE:custom:x"))
        assertTrue(dbA.seriesSortOrderDao().observe(pid, series).first()!!.episodesDescending)
    }

    @Test
    fun withoutPasswordTheFileIsPlainAndCarriesNoCredentials() = runBlocking {
        dbA.sourceDao().insert(SourceEntity(name = "Box", type = SourceType.XTREAM, url = "http://127.0.0.1:1/", username = "u", password = "secret"))
        val file = File(context.cacheDir, "owntv-plain.json")
        // No password gives a plain file.
        a.get<BackupManager>().export(file, setOf(Section.SOURCES), null)
        assertEquals(BackupContainer.Kind.PLAIN, BackupContainer.probe(file))
        // The source's password must not appear anywhere in the plain file's text.
        assertFalse(file.readText().contains("secret"))
        managerB.restore(file, null, setOf(Section.SOURCES))
        // Restoring the plain file leaves the source without a password.
        assertNull(dbB.sourceDao().getAllOnce().single().password)
    }

    @Test
    fun backupPageWritesAFileAndRestoresIt() {
        val source = SourceEntity(name = "Box", type = SourceType.XTREAM, url = "http://127.0.0.1:1/", username = "u", password = "secret")
        runBlocking { dbA.sourceDao().insert(source) }
        val vm = a.get<BackupViewModel>()
        try {
            // Sent to the phone: written, then offered by the companion server for the phone to fetch with the PIN.
            val port = java.net.ServerSocket(0).use { it.localPort }
            vm.sendToPhone(File(context.cacheDir, "page"), "pw", port)
            until { !vm.state.value.busy }
            val file = vm.state.value.written!!
            // The cast fails if the companion server is not listening once the send has finished.
            val pin = (a.get<CompanionController>().state.value as CompanionServerState.Listening).pin
            val download = java.net.URL("http://127.0.0.1:$port/backup?pin=$pin").openStream().use { it.readBytes() }
            assertEquals(file.readBytes().toList(), download.toList())
            vm.stopCompanion()
            // The source is deleted so the restore below has to recreate it.
            runBlocking { dbA.sourceDao().delete(dbA.sourceDao().getAllOnce().single()) }

            // A sealed backup restored without a password asks for it.
            vm.restore(file, "")
            until { !vm.state.value.busy }
            assertTrue(vm.state.value.needsPassword)
            vm.restore(file, "wrong")
            until { !vm.state.value.busy }
            assertTrue(vm.state.value.wrongPassword)
            vm.restore(file, "pw")
            // Waiting on restored, not on busy, confirms the last restore succeeded.
            until { vm.state.value.restored != null }
            assertEquals("secret", runBlocking { dbA.sourceDao().getAllOnce().single().password })
        } finally {
            // Koin's view model is never cleared by a lifecycle, so its scope is cancelled here.
            // drainStores runs before tearDown's stopKoin, since it reads the settings repository
            // from Koin.
            vm.viewModelScope.cancel()
            drainStores()
        }
    }
}

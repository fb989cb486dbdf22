package tv.own.owntv.core.backup

import androidx.lifecycle.viewModelScope
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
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
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.ProfileSourceCrossRef
import tv.own.owntv.core.database.entity.SourceEntity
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
    private val a: Koin = startKoin {
        androidContext(context)
        modules(allModules + module {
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
    private val managerB = BackupManager(
        dbB.profileDao(), dbB.sourceDao(), dbB.metadataDao(), a.get(), dbB.favoriteDao(), dbB.historyDao(),
        dbB.progressDao(), dbB.tombstoneDao(), dbB.userDataKeyDao(), resolverB,
    )

    @After
    fun tearDown() {
        a.get<CoroutineScope>().cancel()
        dbA.close()
        dbB.close()
        stopKoin()
    }

    private fun movie(sourceId: Long) = MovieEntity(sourceId = sourceId, name = "Heat", streamUrl = "m", remoteId = "m1")

    @Test
    fun sealedBackupRestoresProfilesSourcesAndUserDataOnAnotherInstall() = runBlocking {
        val pid = dbA.profileDao().insert(ProfileEntity(name = "Anna"))
        val sid = dbA.sourceDao().insert(SourceEntity(name = "Box", type = SourceType.XTREAM, url = "http://127.0.0.1:1/", username = "u", password = "secret"))
        dbA.sourceDao().link(ProfileSourceCrossRef(pid, sid))
        dbA.movieDao().insertAll(listOf(movie(sid)))
        val mid = dbA.userDataKeyDao().movieId(sid, "m1")!!
        dbA.favoriteDao().add(FavoriteEntity(pid, MediaType.MOVIE, mid, 1_000, sid))
        dbA.progressDao().save(PlaybackProgressEntity(pid, MediaType.MOVIE, mid, null, 5_000, 60_000, 2_000))
        val file = File(context.cacheDir, "owntv-backup.json")
        val manager = a.get<BackupManager>()
        manager.export(file, setOf(Section.SOURCES, Section.FAVORITES, Section.RESUME), "pw")

        assertTrue(manager.inspect(file, "wrong").exceptionOrNull() is BackupContainer.WrongPasswordException)
        val inspection = manager.inspect(file, "pw").getOrThrow()
        assertEquals(setOf(Section.SOURCES, Section.FAVORITES, Section.RESUME), inspection.sections)
        assertTrue(inspection.sealed)
        assertFalse(inspection.otherDevice)

        // The other install knows the same person under another id and has not synced the catalogue yet.
        dbB.profileDao().insert(ProfileEntity(name = "Guest"))
        val bPid = dbB.profileDao().insert(ProfileEntity(name = " anna"))
        managerB.restore(file, "pw", inspection.sections)
        val source = dbB.sourceDao().getAllOnce().single()
        assertEquals("secret", source.password)
        assertEquals(listOf(source.id), dbB.sourceDao().sourceIdsForProfile(bPid))
        assertEquals(2, dbB.profileDao().getAllOnce().size)

        dbB.movieDao().insertAll(listOf(movie(source.id)))
        val bMid = dbB.userDataKeyDao().movieId(source.id, "m1")!!
        assertFalse(dbB.favoriteDao().exists(bPid, MediaType.MOVIE, bMid))
        resolverB.resolvePending()
        assertTrue(dbB.favoriteDao().exists(bPid, MediaType.MOVIE, bMid))
        assertEquals(5_000L, dbB.progressDao().get(bPid, MediaType.MOVIE, bMid)?.positionMs)
    }

    @Test
    fun withoutPasswordTheFileIsPlainAndCarriesNoCredentials() = runBlocking {
        dbA.sourceDao().insert(SourceEntity(name = "Box", type = SourceType.XTREAM, url = "http://127.0.0.1:1/", username = "u", password = "secret"))
        val file = File(context.cacheDir, "owntv-plain.json")
        a.get<BackupManager>().export(file, setOf(Section.SOURCES), null)
        assertEquals(BackupContainer.Kind.PLAIN, BackupContainer.probe(file))
        assertFalse(file.readText().contains("secret"))
        managerB.restore(file, null, setOf(Section.SOURCES))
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
            val pin = (a.get<CompanionController>().state.value as CompanionServerState.Listening).pin
            val download = java.net.URL("http://127.0.0.1:$port/backup?pin=$pin").openStream().use { it.readBytes() }
            assertEquals(file.readBytes().toList(), download.toList())
            vm.stopCompanion()
            runBlocking { dbA.sourceDao().delete(dbA.sourceDao().getAllOnce().single()) }

            // A sealed backup restored without a password asks for it.
            vm.restore(file, "")
            until { !vm.state.value.busy }
            assertTrue(vm.state.value.needsPassword)
            vm.restore(file, "wrong")
            until { !vm.state.value.busy }
            assertTrue(vm.state.value.wrongPassword)
            vm.restore(file, "pw")
            until { vm.state.value.restored != null }
            assertEquals("secret", runBlocking { dbA.sourceDao().getAllOnce().single().password })
        } finally {
            vm.viewModelScope.cancel()
            drainStores()
        }
    }
}

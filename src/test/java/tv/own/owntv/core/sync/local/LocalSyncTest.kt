/*
 * Pairs and syncs two installs over loopback. The host is a LocalSyncManager from the app's Koin
 * modules on database A; the second is built by hand on database B with its own preference files.
 * seed gives both databases the same profile, source and movies under different row ids. The tests
 * then pair with the host's PIN, run one sync and check that favourites, playback progress and a
 * history deletion reached the other side. The second test drives the same steps through
 * LocalSyncViewModel, with B hosting and A pairing.
 */
package tv.own.owntv.core.sync.local

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.core.backup.UserDataResolver
import tv.own.owntv.core.backup.UserDataWriter
import tv.own.owntv.core.companion.CompanionServerState
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.di.allModules
import tv.own.owntv.features.settings.LocalSyncViewModel
import tv.own.owntv.until

/**
 * Pairing and syncing two installs on loopback: the host joined by the app's Koin modules, the other
 * a second LocalSyncManager over its own database and paired-device store.
 */
@RunWith(RobolectricTestRunner::class)
class LocalSyncTest {
    private val context = RuntimeEnvironment.getApplication()
    private val a: Koin = startKoin {
        androidContext(context)
        // allModules plus an in-memory database and a plain OkHttpClient, listed after allModules
        // so those two definitions are the ones A resolves.
        modules(allModules + module {
            single { Room.inMemoryDatabaseBuilder(context, OwnTVDatabase::class.java).allowMainThreadQueries().build() }
            single { OkHttpClient() }
        })
    }.koin
    private val dbA = a.get<OwnTVDatabase>()
    /**
     * B's database lives outside Koin, so everything built on it below is wired by hand.
     */
    private val dbB = Room.inMemoryDatabaseBuilder(context, OwnTVDatabase::class.java).allowMainThreadQueries().build()
    private val host = a.get<LocalSyncManager>()
    /**
     * The second device shares A's Koin only for the dependencies fetched with a.get(). Its
     * resolver, backup manager, profile and source DAOs all sit on database B.
     */
    private val other: LocalSyncManager = run {
        val resolver = UserDataResolver(
            context, dbB.favoriteDao(), dbB.progressDao(), dbB.historyDao(), dbB.seriesSortOrderDao(), dbB.contentOrderDao(),
            dbB.customCategoryDao(), dbB.tombstoneDao(), dbB.userDataKeyDao(),
        )
        val backup = BackupManager(
            dbB.profileDao(), dbB.sourceDao(), dbB.metadataDao(), a.get(), dbB.favoriteDao(), dbB.historyDao(),
            dbB.progressDao(), dbB.tombstoneDao(), dbB.userDataKeyDao(), resolver,
        )
        // Appends "-b" to every preference file name, so "owntv_local_sync" becomes
        // "owntv_local_sync-b". The two managers share one app context but keep separate stored
        // state this way.
        val ownStore = object : ContextWrapper(context) {
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = super.getSharedPreferences("$name-b", mode)
        }
        LocalSyncManager(ownStore, backup, resolver, dbB.profileDao(), dbB.sourceDao(), a.get(), OkHttpClient())
    }

    @After
    fun tearDown() {
        host.stopHost()
        other.stopHost()
        // Cancels the app-wide scope from A's Koin, so its background work stops before the
        // databases close.
        a.get<CoroutineScope>().cancel()
        // commit writes at once, so the next test starts with no devices paired on the host.
        context.getSharedPreferences("owntv_local_sync", Context.MODE_PRIVATE).edit().clear().commit()
        dbA.close()
        dbB.close()
        stopKoin()
    }

    /** The same profile and playlist on a device, under that device's own ids; returns (profile, movie 1, movie 2). */
    private suspend fun seed(db: OwnTVDatabase, extraProfile: Boolean): Triple<Long, Long, Long> {
        // With extraProfile, an extra profile and source are inserted first. B's matching rows
        // then get other ids than A's, so the exchange can only pass if it does not rely on equal
        // ids.
        if (extraProfile) db.profileDao().insert(ProfileEntity(name = "Kids"))
        val pid = db.profileDao().insert(ProfileEntity(name = "Anna"))
        if (extraProfile) db.sourceDao().insert(SourceEntity(name = "Other", type = SourceType.M3U, url = "http://127.0.0.1:2/"))
        val sid = db.sourceDao().insert(SourceEntity(name = "Box", type = SourceType.XTREAM, url = "http://127.0.0.1:1", username = "u"))
        db.movieDao().insertAll(listOf("m1", "m2").map { MovieEntity(sourceId = sid, name = it, streamUrl = it, remoteId = it) })
        val keys = db.userDataKeyDao()
        // The movie ids are looked up by source and remote id; !! fails the test at once if a
        // movie was not stored.
        return Triple(pid, keys.movieId(sid, "m1")!!, keys.movieId(sid, "m2")!!)
    }

    @Test
    fun pairedDevicesExchangeFavouritesProgressAndDeletions() = runBlocking {
        val (aPid, aM1, aM2) = seed(dbA, extraProfile = false)
        val (bPid, bM1, bM2) = seed(dbB, extraProfile = true)
        dbA.favoriteDao().add(FavoriteEntity(aPid, MediaType.MOVIE, aM1))
        // A has no history row for m2, so what the sync must carry is the removal itself, set
        // against the row B records for m2 below.
        a.get<UserDataWriter>().removeHistory(aPid, MediaType.MOVIE, aM2)
        // B's progress on m1 is 7 000 ms into 60 000, which must appear on A.
        dbB.progressDao().save(PlaybackProgressEntity(bPid, MediaType.MOVIE, bM1, null, 7_000, 60_000, 1_000))
        dbB.historyDao().record(WatchHistoryEntity(bPid, MediaType.MOVIE, bM2, 1_000))

        // Binds a free port and releases it at once, so the host can listen on it.
        val port = ServerSocket(0).use { it.localPort }
        host.startHost(port)
        // The cast fails the test if the host is not in the Listening state.
        val pin = (host.host.value as CompanionServerState.Listening).pin
        // Picks a PIN sure to differ from the real one: "1001" if the host's is "1000", otherwise
        // "1000". Pairing with it must throw.
        assertTrue(runCatching { other.pair("127.0.0.1:$port", if (pin == "1000") "1001" else "1000") }.isFailure)
        val device = other.pair("127.0.0.1:$port", pin)
        // Only the correct PIN added a device on the host; the refused attempt left none behind.
        assertEquals(1, host.devices.value.size)

        other.sync(device)
        // A's favourite on m1 now exists on B, under B's own movie id.
        assertTrue(dbB.favoriteDao().exists(bPid, MediaType.MOVIE, bM1))
        assertEquals(7_000L, dbA.progressDao().get(aPid, MediaType.MOVIE, aM1)?.positionMs)
        // The history row removed on the host is removed here too, and does not come back to the host.
        assertTrue(dbB.historyDao().getForProfileType(bPid, MediaType.MOVIE).isEmpty())
        assertTrue(dbA.historyDao().getForProfileType(aPid, MediaType.MOVIE).isEmpty())
        // The device record on B gets a sync time once the sync has run.
        assertFalse(other.devices.value.single().lastSyncAt == 0L)
    }

    @Test
    fun localSyncPageRefusesAWrongPinThenPairsWithAnotherDeviceAndSyncs() {
        // The test body is not wrapped in runBlocking, because the view model works in its own
        // scope. Each database call runs blocking on its own, and each status is awaited with
        // until before the next step.
        val (aPid, aM1, _) = runBlocking { seed(dbA, extraProfile = false) }
        val (bPid, bM1, _) = runBlocking { seed(dbB, extraProfile = true) }
        runBlocking { dbB.favoriteDao().add(FavoriteEntity(bPid, MediaType.MOVIE, bM1)) }
        val port = ServerSocket(0).use { it.localPort }
        other.startHost(port)
        val pin = (other.host.value as CompanionServerState.Listening).pin
        val vm = a.get<LocalSyncViewModel>()
        try {
            // A wrong PIN is told as such, not as a failed connection.
            vm.pair("127.0.0.1:$port", if (pin == "1000") "1001" else "1000")
            until { vm.status.value == LocalSyncViewModel.Status.WrongPin }
            vm.pair("127.0.0.1:$port", pin)
            until { vm.status.value is LocalSyncViewModel.Status.Paired }
            vm.sync(vm.devices.value.single())
            until { vm.status.value is LocalSyncViewModel.Status.Synced }
            // B's favourite on m1 reached A through the view model's sync.
            assertTrue(runBlocking { dbA.favoriteDao().exists(aPid, MediaType.MOVIE, aM1) })
        } finally {
            // Cancelled in finally, so the view model's coroutines stop even if an assertion
            // fails.
            vm.viewModelScope.cancel()
        }
    }
}

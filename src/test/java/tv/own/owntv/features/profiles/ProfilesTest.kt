/*
 * Tests profile management against an in-memory Room database and a Koin graph built from the
 * core, database and profile modules, with that database bound as a single so every component
 * shares it. ProfilesViewModel creates, edits, switches and deletes profiles.
 * ProfileGateSessionViewModel tracks which profile has passed the who-is-watching gate, and
 * gateOpen combines it with the active profile from SettingsRepository. The ViewModel applies
 * changes asynchronously, so each step waits on its flows with until before asserting. Further
 * tests check that per-profile rows and search filtering follow the active profile.
 */
package tv.own.owntv.features.profiles

import tv.own.owntv.drainStores
import tv.own.owntv.until
import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.core.content.SearchReader
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.databaseModule
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.profile.profileModule
import tv.own.owntv.core.settings.SettingsRepository

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * allowMainThreadQueries lets the test call DAOs directly from the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).allowMainThreadQueries().build()
    /**
     * Koin is started per test instance and stopped in close; a second startKoin without stopKoin
     * in between would throw.
     */
    private val koin = startKoin {
        androidContext(app)
        modules(coreModule, databaseModule, profileModule, module { single { db } })
    }.koin
    private val vm = koin.get<ProfilesViewModel>()
    private val gate = koin.get<ProfileGateSessionViewModel>()
    private val settings = koin.get<SettingsRepository>()

    @After
    fun close() { drainStores(); stopKoin(); db.close() }

    /** Runs the ViewModel's coroutines (they resume on the main looper) until [done] holds. */
    private fun profile(name: String): ProfileEntity? = vm.profiles.value.firstOrNull { it.name == name }

    /**
     * The last argument is the name that a blank entry falls back to, as
     * createEditPinAndDeleteProfiles shows.
     */
    private fun create(name: String, isKids: Boolean = false, pin: String? = null): ProfileEntity {
        vm.create(name, 1, isKids, pin, "Profile")
        until(300, 0) { profile(name) != null }
        return profile(name)!!
    }

    /**
     * Casts the profile state to Loaded, so it throws if profiles have not loaded yet. It then
     * asks shellMayCompose whether the shell may show, given the active profile, the gate's
     * authenticated id and whether any profile needs the gate.
     */
    private fun gateOpen(): Boolean = runBlocking {
        val profiles = vm.profileState.value
        shellMayCompose(profiles, settings.activeProfileIdNow(), gate.authenticatedProfileId.value,
            profileGateRequired((profiles as ProfileLoadState.Loaded).profiles))
    }

    @Test
    fun gateAsksWhoIsWatchingAndChecksThePin() {
        val anna = create("Anna")
        // With one PIN-less profile no gate is needed; adding Ben with a PIN makes it required,
        // and it stays shut until someone authenticates.
        assertFalse(profileGateRequired(vm.profiles.value))
        val ben = create("Ben", pin = "1234")
        assertTrue(profileGateRequired(vm.profiles.value))
        assertFalse(gateOpen())

        assertFalse(vm.verifyPin(ben, "0000"))
        assertTrue(vm.verifyPin(ben, "1234"))
        // A profile without a PIN accepts the empty entry.
        assertTrue(vm.verifyPin(anna, ""))
        var switched = false
        // The callback runs once the switch lands; authenticating there is how the gate lets Ben
        // through.
        vm.switchTo(ben) { switched = true; gate.authenticate(ben.id) }
        until(300, 0) { switched }
        assertTrue(gateOpen())

        // Another profile becoming active closes the session again.
        gate.invalidateIfNotProfile(anna.id)
        assertFalse(gateOpen())
    }

    @Test
    fun createEditPinAndDeleteProfiles() {
        // A blank name and an empty PIN give a profile named by the fallback, with no PIN hash.
        vm.create("  ", 1, false, "", "Profile")
        until(300, 0) { profile("Profile") != null }
        val anna = profile("Profile")!!
        assertNull(anna.pinHash)

        vm.edit(anna, "Anna", 3, isKids = false, pin = "4321")
        // Waits on pinHash rather than the name, since the hash is what verifyPin checks.
        until(300, 0) { profile("Anna")?.pinHash != null }
        assertTrue(vm.verifyPin(profile("Anna")!!, "4321"))
        // No PIN given keeps the stored one.
        vm.edit(profile("Anna")!!, "Anna", 5, isKids = false, pin = null)
        until(300, 0) { profile("Anna")?.avatarId == 5 }
        vm.rename(profile("Anna")!!, "Anne")
        until(300, 0) { profile("Anne") != null }
        assertTrue(vm.verifyPin(profile("Anne")!!, "4321"))
        // A whitespace-only PIN clears it, as the null hash afterwards shows.
        vm.setPin(profile("Anne")!!, " ")
        until(300, 0) { profile("Anne")?.pinHash == null }

        val ben = create("Ben")
        // Three bytes are enough: the test only checks that the stored avatar file appears and
        // goes away with the profile.
        val picture = kotlin.io.path.createTempFile(suffix = ".png").toFile().apply { writeBytes(byteArrayOf(1, 2, 3)) }
        vm.setPicture(ben.id, picture)
        until(300, 0) { profile("Ben")?.avatarPath != null }
        val stored = java.io.File(profile("Ben")!!.avatarPath!!)
        assertTrue(stored.exists())

        // Deleting the active profile leaves the gate session and hands over to the oldest one left.
        runBlocking { settings.setActiveProfile(ben.id) }
        gate.authenticate(ben.id)
        // Ben is passed as both the deleted and the active id, so the session drops.
        gate.invalidateIfDeletingActiveProfile(ben.id, ben.id)
        assertNull(gate.authenticatedProfileId.value)
        vm.delete(profile("Ben")!!)
        // Both must hold: Ben's row is gone, and the active profile has passed to Anna, the older
        // profile left.
        until(300, 0) { profile("Ben") == null && runBlocking { settings.activeProfileIdNow() } == anna.id }
        assertFalse(stored.exists())
    }

    @Test
    fun eachProfileKeepsItsOwnFavouritesHistoryAndTombstones() = runBlocking {
        val anna = create("Anna")
        val ben = create("Ben")
        db.favoriteDao().add(FavoriteEntity(profileId = anna.id, type = MediaType.MOVIE, itemId = 7))
        db.favoriteDao().add(FavoriteEntity(profileId = ben.id, type = MediaType.MOVIE, itemId = 8))
        // Each profile gets a history row and the same tombstone key; after Ben is deleted, only
        // Anna's tombstone may remain.
        for ((pid, item) in listOf(anna.id to 7L, ben.id to 8L)) {
            db.historyDao().record(WatchHistoryEntity(profileId = pid, mediaType = MediaType.MOVIE, contentId = item))
            db.tombstoneDao().record(pid, "his", "MOVIE:9", 1)
        }
        suspend fun history(pid: Long) = db.historyDao().getForProfileType(pid, MediaType.MOVIE).map { it.contentId }
        vm.switchTo(ben)
        until(300, 0) { vm.activeProfileId.value == ben.id }
        // Reads through vm.activeProfileId, so the check proves the switch picks out Ben's rows.
        assertEquals(listOf(8L), db.favoriteDao().observeFavoriteIds(vm.activeProfileId.value, MediaType.MOVIE).first())
        assertEquals(listOf(8L), history(vm.activeProfileId.value))

        vm.delete(ben)
        until(300, 0) { vm.activeProfileId.value == anna.id }
        assertEquals(listOf(7L), db.favoriteDao().observeFavoriteIds(anna.id, MediaType.MOVIE).first())
        assertEquals(emptyList<Long>(), db.favoriteDao().observeFavoriteIds(ben.id, MediaType.MOVIE).first())
        assertEquals(listOf(7L) to emptyList<Long>(), history(anna.id) to history(ben.id))
        assertEquals(listOf(anna.id), db.tombstoneDao().getAllOnce().map { it.profileId })
    }

    @Test
    fun kidsProfileFindsOnlyWhatIsNotAdult() = runBlocking {
        val kid = create("Kid", isKids = true)
        val grown = create("Grown")
        val sid = db.sourceDao().insert(SourceEntity(name = "S", type = SourceType.M3U, url = "http://127.0.0.1/"))
        // insertAll returns the new ids in insertion order, destructured into the two category
        // ids.
        val (cartoons, adult) = db.categoryDao().insertAll(listOf(
            CategoryEntity(sourceId = sid, type = MediaType.MOVIE, name = "Cartoons"),
            CategoryEntity(sourceId = sid, type = MediaType.MOVIE, name = "XXX Adults 18+"),
        ))
        db.movieDao().insertAll(listOf(
            MovieEntity(sourceId = sid, categoryId = cartoons, name = "Kidsfilm Lion", streamUrl = "a"),
            MovieEntity(sourceId = sid, categoryId = adult, name = "Kidsfilm Night", streamUrl = "b"),
        ))
        // Built by hand from the same database and settings, so its filtering follows the profile
        // the ViewModel makes active.
        val search = SearchReader(
            db.channelDao(), db.categoryDao(), db.movieDao(), db.seriesDao(), db.profileDao(),
            CustomizationStore(app), db.epgDao(), settings,
        )
        // Both films match "Kidsfilm" and differ only in their category, so the kids profile
        // should see one and the grown profile both; sorting makes the comparison order-free.
        for ((who, seen) in listOf(kid to listOf("Kidsfilm Lion"), grown to listOf("Kidsfilm Lion", "Kidsfilm Night"))) {
            vm.switchTo(who)
            until(300, 0) { vm.activeProfileId.value == who.id }
            assertEquals(seen, search.movies("Kidsfilm", listOf(sid), 10).map { it.name }.sorted())
        }
    }
}

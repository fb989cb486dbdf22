/*
 * Tests CustomizeViewModel's category rows against an in-memory Room database holding one profile,
 * one M3U source and three live categories: News, Sport and Kids. Setup writes run on
 * Dispatchers.IO while the test thread polls with until. The view model is taken from Koin only
 * after the profile is active, and setup then waits for its three rows. Tests act through the view
 * model and poll its rows, pin lock and settings flows, or read the CustomizationStore, until the
 * asynchronous writes show up.
 */
package tv.own.owntv.features.customize

import tv.own.owntv.drainStores
import tv.own.owntv.until
import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.MoveKind
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.customize.customizeModule
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.databaseModule
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.CustomCategoryMemberEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.ProfileSourceCrossRef
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository

@RunWith(RobolectricTestRunner::class)
class CustomizeViewModelTest {
    private lateinit var koin: Koin
    private lateinit var vm: CustomizeViewModel

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        koin = startKoin {
            androidContext(app)
            modules(
                coreModule, databaseModule, customizeModule,
                module { single { Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).allowMainThreadQueries().build() } },
            )
        }.koin
        val db = koin.get<OwnTVDatabase>()
        // Set up off the main thread while the main looper keeps running: a write may resume there.
        val pid = CoroutineScope(Dispatchers.IO).async { db.profileDao().insert(ProfileEntity(name = "Me")) }
            .also { done -> until(300, 0) { done.isCompleted } }.let { runBlocking { it.await() } }
        // The rest of setup runs in one IO block for the same reason. The await below also
        // rethrows any failure from inside it.
        val ready = CoroutineScope(Dispatchers.IO).async {
        val sid = db.sourceDao().insert(SourceEntity(name = "Box", type = SourceType.M3U, url = "http://127.0.0.1/list.m3u"))
        db.sourceDao().link(ProfileSourceCrossRef(pid, sid))
        // remoteId comes from the index, 0 to 2, so the three categories stay distinct within the
        // source.
        db.categoryDao().insertAll(listOf("News", "Sport", "Kids").mapIndexed { i, n -> CategoryEntity(sourceId = sid, type = MediaType.LIVE, remoteId = "$i", name = n) })
        // The store's DataStore outlives each test's application: start from no customizations.
        koin.get<CustomizationStore>().edit(pid, MediaType.LIVE) { SectionCustomizations() }
        koin.get<SettingsRepository>().setActiveProfile(pid)
        }
        until(300, 0) { ready.isCompleted }
        runBlocking { ready.await() }
        vm = koin.get()
        until(300, 0) { vm.rows.value.size == 3 }
    }

    @After
    fun tearDown() { drainStores(); stopKoin() }

    private fun names() = vm.rows.value.map { it.displayName }

    @Test
    fun reorderHideRenameAndRestoreCategories() {
        // Rows start in insertion order, so index 1 is Sport.
        val sport = vm.rows.value[1]
        // TOP turns News Sport Kids into Sport News Kids.
        vm.move(sport, MoveKind.TOP)
        until(300, 0) { names() == listOf("Sport", "News", "Kids") }
        vm.rename(sport, "Football")
        // After the move, index 2 is Kids; it is hidden but stays listed until the filter changes.
        vm.setHidden(vm.rows.value[2], true)
        until(300, 0) { names() == listOf("Football", "News", "Kids") && vm.rows.value[2].hidden }
        // The VISIBLE filter drops the hidden Kids row.
        vm.setVisibilityFilter(CustomizeVisibilityFilter.VISIBLE)
        until(300, 0) { names() == listOf("Football", "News") }
        // Restoring the first row brings back the name Sport. It stays ahead of News, and Kids
        // stays hidden.
        vm.restore(vm.rows.value[0])
        until(300, 0) { names() == listOf("Sport", "News") }
        // The live rail of the section shows the same customizations.
        val cust = runBlocking { koin.get<CustomizationStore>().observe(vm.ctx.value.profileId, MediaType.LIVE).first() }
        // The one hidden category is Kids, so restoring Sport left it hidden.
        assertEquals(1, cust.hiddenCategories.size)
    }

    @Test
    fun restoringACustomLiveCategoryShowsItsChannelsAgainUnderTheirOwnNames() {
        val store = koin.get<CustomizationStore>()
        val db = koin.get<OwnTVDatabase>()
        vm.createCustomCategory("Mine")
        // A new custom category is listed first, which is what the poll on names waits for.
        until(300, 0) { names().firstOrNull() == "Mine" }
        val mine = vm.rows.value[0]
        val pid = vm.ctx.value.profileId
        // A channel copied into the custom category, then hidden and renamed there.
        val key = CoroutineScope(Dispatchers.IO).async {
            val ch = ChannelEntity(id = 41, sourceId = db.sourceDao().getAllOnce().single().id, name = "One", streamUrl = "http://127.0.0.1/1.ts")
            db.channelDao().insertAll(listOf(ch))
            db.customCategoryDao().upsertMembers(listOf(CustomCategoryMemberEntity(profileId = pid, mediaType = MediaType.LIVE, contextKey = mine.key, itemId = 41, position = 0)))
            CustomizeKeys.channel(ch).also {
                store.setItemHidden(pid, MediaType.LIVE, it, true)
                store.renameItems(pid, MediaType.LIVE, mapOf(it to "Mine 1"))
            }
        }.also { done -> until(300, 0) { done.isCompleted } }.let { runBlocking { it.await() } }
        // Restoring the custom category removes that channel's hidden flag and stored name from
        // the section, which the poll checks on the store.
        vm.restore(mine)
        until(300, 0) { runBlocking { store.observe(pid, MediaType.LIVE).first() }.let { key !in it.hiddenItems && key !in it.itemNames } }
    }

    @Test
    fun customCategoriesAreCreatedRenamedAndDeleted() {
        vm.createCustomCategory("Mine")
        until(300, 0) { names().firstOrNull() == "Mine" }
        val mine = vm.rows.value[0]
        // A custom category row has no categoryId, unlike the provider categories.
        assertEquals(null, mine.categoryId)
        vm.rename(mine, "Ours")
        until(300, 0) { names().firstOrNull() == "Ours" }
        // Deleting it leaves the three provider categories in their first order.
        vm.deleteCustomCategory(mine)
        until(300, 0) { names() == listOf("News", "Sport", "Kids") }
    }

    @Test
    fun pinLocksCustomizingAndSortAndNewCategoryDefaultFollowSettings() {
        // The lock starts open while no PIN is set.
        until(300, 0) { !vm.pinLock.value.locked }
        vm.setPin("1234")
        until(300, 0) { vm.pinLock.value.pin != null }
        assertTrue(vm.pinLock.value.locked)
        // unlock returns at once whether the PIN matched: a wrong PIN fails, the right one
        // succeeds, and the lock then opens.
        assertFalse(vm.unlock("0000"))
        assertTrue(vm.unlock("1234"))
        until(300, 0) { !vm.pinLock.value.locked }

        // Sort and the hide-new-categories default are set for the MOVIE section and read back
        // through the view model's flows.
        vm.setSection(MediaType.MOVIE)
        vm.setSort(SettingsRepository.SortMode.ALPHA)
        until(300, 0) { vm.currentSort.value == SettingsRepository.SortMode.ALPHA }
        vm.setHideNewCategories(true)
        until(300, 0) { vm.hideNewCategories.value }
    }
}

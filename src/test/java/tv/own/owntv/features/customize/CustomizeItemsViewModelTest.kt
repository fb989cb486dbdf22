/*
 * Drives CustomizeItemsViewModel from Koin against an in-memory Room database holding one profile,
 * one M3U source and one movie category with the films A to E. Each test acts through the view
 * model, then polls with until. It waits until the manual-order query, the CustomizationStore's
 * section customizations or the view model's state flows show the result, because the writes land
 * asynchronously. Rows are rebuilt through row before each action, so they carry the current key
 * and customizations.
 */
package tv.own.owntv.features.customize

import tv.own.owntv.drainStores
import tv.own.owntv.until
import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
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
import tv.own.owntv.core.backup.backupModule
import tv.own.owntv.core.customize.BulkRenameSession
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.MoveKind
import tv.own.owntv.core.customize.RenameRules
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.customize.customizeModule
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.databaseModule
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.ProfileSourceCrossRef
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository

@RunWith(RobolectricTestRunner::class)
class CustomizeItemsViewModelTest {
    /**
     * Kept so tests can fetch the store and settings from the same Koin context the view model
     * uses.
     */
    private lateinit var koin: Koin
    private lateinit var db: OwnTVDatabase
    private lateinit var vm: CustomizeItemsViewModel
    /**
     * Identifies the category the view model opens; its categoryId and contextKey also key the
     * manual-order queries.
     */
    private lateinit var info: CustomizeItemsViewModel.CatInfo
    /**
     * The id Room returned for the inserted profile, shared by every store and DAO query.
     */
    private var pid = 0L

    @Before
    fun setUp() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // The extra module supplies an in-memory OwnTVDatabase. allowMainThreadQueries lets the
        // runBlocking setup and polls query it from the test thread.
        koin = startKoin {
            androidContext(app)
            modules(
                coreModule, databaseModule, backupModule, customizeModule,
                module { single { Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).allowMainThreadQueries().build() } },
            )
        }.koin
        db = koin.get()
        pid = db.profileDao().insert(ProfileEntity(name = "Me"))
        val sid = db.sourceDao().insert(SourceEntity(name = "Box", type = SourceType.M3U, url = "http://127.0.0.1/list.m3u"))
        db.sourceDao().link(ProfileSourceCrossRef(pid, sid))
        val cat = CategoryEntity(sourceId = sid, type = MediaType.MOVIE, remoteId = "1", name = "Films")
        // insertAll returns the new row ids, and single insists that exactly one was inserted.
        val catId = db.categoryDao().insertAll(listOf(cat)).single()
        // sortOrder follows the list index, so A to E start at 0 to 4 in that order.
        db.movieDao().insertAll(listOf("A", "B", "C", "D", "E").mapIndexed { i, n -> MovieEntity(sourceId = sid, categoryId = catId, name = n, streamUrl = "http://127.0.0.1/$n.mp4", sortOrder = i) })
        // Resetting the section to empty SectionCustomizations clears hidden items, names and
        // moves that an earlier test left in the store.
        koin.get<CustomizationStore>().edit(pid, MediaType.MOVIE) { SectionCustomizations() }
        koin.get<SettingsRepository>().setActiveProfile(pid)
        // The key is built from a copy carrying the id Room assigned, because cat was created
        // without it.
        info = CustomizeItemsViewModel.CatInfo(catId, CustomizeKeys.category(cat.copy(id = catId)), MediaType.MOVIE, listOf(sid))
        vm = koin.get()
        vm.open(info)
        // Waits until open has published catInfo and the manual-order query returns rows, so each
        // test starts from a loaded screen.
        until(1000, 0) { runBlocking { vm.catInfo.value != null && order().isNotEmpty() } }
    }

    @After
    fun tearDown() { vm.viewModelScope.cancel(); drainStores(); stopKoin(); db.close() }

    /**
     * Names in the order the manual-order query returns for this category, profile and context
     * key, capped at 100 rows.
     */
    private suspend fun order() = db.movieDao().snapshotByCategoryManual(info.categoryId!!, pid, info.contextKey, 100).map { it.name }

    private suspend fun cust() = koin.get<CustomizationStore>().observe(pid, MediaType.MOVIE).first()

    /**
     * Finds the movie by name in the current manual order and maps it with the latest
     * customizations, as the screen would show it.
     */
    private suspend fun row(name: String): CustomizeItemRow =
        db.movieDao().snapshotByCategoryManual(info.categoryId!!, pid, info.contextKey, 100).first { it.name == name }
            .let { vm.mapToRow(it, MediaType.MOVIE, cust()) }

    @Test
    fun itemsAreMovedHiddenAndRenamed() = runBlocking {
        // moveToEdge with true sends C to the top, so A B C D E becomes C A B D E.
        vm.moveToEdge(row("C"), true)
        until(1000, 0) { runBlocking { order() == listOf("C", "A", "B", "D", "E") } }
        // move with false shifts A one step later, so C A B D E becomes C B A D E.
        vm.move(row("A"), false)
        until(1000, 0) { runBlocking { order() == listOf("C", "B", "A", "D", "E") } }
        vm.setItemHidden(row("B"), true)
        vm.renameItem(row("A"), "Alpha")
        // Hiding and renaming change only customizations, not order, so the poll reads the store:
        // one hidden key and the single name Alpha.
        until(1000, 0) { runBlocking { cust().hiddenItems.keys.size == 1 && cust().itemNames.values.toList() == listOf("Alpha") } }
        assertEquals(listOf(true, false), listOf(row("B").hidden, row("A").hidden))
        assertEquals("Alpha", row("A").displayName)
    }

    @Test
    fun spansMoveAndHideTogether() = runBlocking {
        vm.beginMoveRange(row("A"))
        until(1000, 0) { runBlocking { vm.rangeAnchorKey.value != null } }
        // With the anchor on A, taking the range to B selects two keys, A and B.
        vm.moveRange(row("B"), MoveKind.DOWN)
        assertEquals(2, vm.rangeSelectedKeys.value.size)
        // BOTTOM carries the pair to the end in their order: C D E A B.
        vm.moveRange(row("B"), MoveKind.BOTTOM)
        until(1000, 0) { runBlocking { order() == listOf("C", "D", "E", "A", "B") } }
        vm.cancelRange()
        // This range hides instead of moving. From D to A in the order C D E A B it spans D, E and
        // A, which is three hidden items.
        vm.beginRange(row("D"))
        until(1000, 0) { runBlocking { vm.rangeAnchorKey.value != null } }
        vm.applyRange(row("A"), true)
        until(1000, 0) { runBlocking { cust().hiddenItems.size == 3 } }
    }

    @Test
    fun itemsMoveOrCopyToACustomCategory() = runBlocking {
        vm.createCustomCategory("Mine")
        until(1000, 0) { runBlocking { cust().customCategories.isNotEmpty() } }
        // single fails if any other custom category is left over.
        val mine = cust().customCategories.single().id
        // Moving A with keepInOrigin false records its origin context in movedFromOrigin. Copying
        // B with keepInOrigin true records nothing there, as the map assertion below shows.
        vm.moveTo(row("A"), mine, keepInOrigin = false)
        until(1000, 0) { runBlocking { db.customCategoryDao().stableItemKeys(pid, mine).size == 1 && cust().movedFromOrigin.isNotEmpty() } }
        vm.moveTo(row("B"), mine, keepInOrigin = true)
        until(1000, 0) { runBlocking { db.customCategoryDao().stableItemKeys(pid, mine).size == 2 } }
        // Only A appears, keyed to the opened category's context key.
        assertEquals(mapOf(row("A").key to info.contextKey), cust().movedFromOrigin)
        // Read last: a DataStore collector that starts while an edit is written (the view model's, as
        // its profile arrives) can keep the older value until the next edit, here the move's.
        until(1000, 0) { runBlocking { vm.moveTargets.value.map { it.name to it.count } == listOf("Mine" to 2) } }
    }

    @Test
    fun bulkRenameReviewsThenAppliesRules() = runBlocking {
        // Opens a bulk-rename session over all five films, which reaches the CHOICE screen.
        vm.bulkRenameAll(false)
        until(1000, 0) { runBlocking { vm.bulk.screen.value == BulkRenameSession.Screen.CHOICE } }
        assertEquals(5, vm.bulk.entries.value.size)
        vm.bulk.submitRules(listOf(RenameRules.Rule(RenameRules.Action.ADD, RenameRules.Placement.PREFIX, "UK:")), RenameRules.Options())
        // The ADD PREFIX rule with UK: yields UK: A, so the prefix is joined to the name with a
        // space.
        assertEquals("UK: A", vm.bulk.preview.value.first().newName)
        vm.bulk.applyAll()
        // applyAll stores a new name for each of the five films.
        until(1000, 0) { runBlocking { cust().itemNames.size == 5 } }
        assertEquals("UK: C", row("C").displayName)
        // A second session followed by confirmRestore clears every stored item name.
        vm.bulkRenameAll(false)
        until(1000, 0) { runBlocking { vm.bulk.screen.value == BulkRenameSession.Screen.CHOICE } }
        vm.bulk.confirmRestore()
        until(1000, 0) { runBlocking { cust().itemNames.isEmpty() } }
    }
}

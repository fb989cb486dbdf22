/*
 * Checks that restoring one category in CustomizationStore clears only that category's settings
 * and the named items' settings. Other items and other media types are left alone.
 */
package tv.own.owntv.core.customize

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.core.model.MediaType

@RunWith(RobolectricTestRunner::class)
class CustomizationStoreTest {
    @Test
    fun restoreWipesTheCategoryAndItsItemsOnly() = runBlocking {
        // The store is backed by the Robolectric application context and read back through
        // observe.
        val store = CustomizationStore(RuntimeEnvironment.getApplication())
        store.setCategoryHidden(41, MediaType.MOVIE, "cat", true)
        store.renameCategory(41, MediaType.MOVIE, "cat", "Films")
        store.setItemHidden(41, MediaType.MOVIE, "MOVIE:1", true, "One")
        store.renameItems(41, MediaType.MOVIE, mapOf("MOVIE:1" to "Uno", "MOVIE:2" to "Dos"))
        store.setCategoryHidden(41, MediaType.SERIES, "cat", true)

        // MOVIE:1 is the only item named for restore, so MOVIE:2 keeps its name.
        store.restoreCategory(41, MediaType.MOVIE, "cat", setOf("MOVIE:1"))

        val movies = store.observe(41, MediaType.MOVIE).first()
        assertEquals(SectionCustomizations(itemNames = mapOf("MOVIE:2" to "Dos")), movies)
        // The same category key under SERIES keeps its hidden flag, since restore works per media
        // type.
        assertEquals(setOf("cat"), store.observe(41, MediaType.SERIES).first().hiddenCategories)
    }
}

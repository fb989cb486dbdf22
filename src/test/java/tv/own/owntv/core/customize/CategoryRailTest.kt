/*
 * Tests how a category rail is built from a section's customizations, and how rows move in the
 * reorder editor by key.
 */
package tv.own.owntv.core.customize

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.model.MediaType

class CategoryRailTest {
    private val news = CategoryEntity(id = 1, sourceId = 1, type = MediaType.LIVE, remoteId = "10", name = "News")
    /**
     * The kids filter removes this category by its name when kids is true.
     */
    private val adult = CategoryEntity(id = 2, sourceId = 1, type = MediaType.LIVE, remoteId = "11", name = "XXX Adults")
    private val sport = CategoryEntity(id = 3, sourceId = 1, type = MediaType.LIVE, remoteId = "12", name = "Sport")

    @Test
    fun railAppliesHideRenameOrderAndKidsFilter() {
        val c = SectionCustomizations(
            categoryNames = mapOf(CustomizeKeys.category(sport) to "Sports"),
            hiddenCategories = setOf(CustomizeKeys.category(news)),
            customCategories = listOf(SectionCustomizations.CustomCategory("c1", "Mine")),
            categoryOrder = listOf(CustomizeKeys.category(sport)),
        )
        // Trace: News is hidden, the adult category is dropped for kids, and Sport is renamed
        // Sports and placed first by the order. The custom category Mine follows, with no database
        // id.
        val rail = listOf(news, adult, sport).railCategories(c, kids = true)
        assertEquals(listOf("Sports", "Mine"), rail.map { it.displayName })
        assertEquals(listOf(3L, null), rail.map { it.categoryId })
    }

    @Test
    fun moveSlidesByKeyAndStopsAtEdges() {
        val rows = listOf("a", "b", "c").map { CustomizedCategory(it, it) }
        // begin finds the row by its key. c starts at index 2, the last row.
        val move = CategoryMove.begin(rows, "c")!!
        // Moving the last row down returns null instead of a new move.
        assertNull(move.moved(MoveKind.DOWN))
        val top = move.moved(MoveKind.TOP)!!
        assertEquals(listOf("c", "a", "b"), top.keys)
        assertEquals(0, top.activeIndex)
        // From the top, one step down puts c between a and b.
        assertEquals(listOf("a", "c", "b"), top.moved(MoveKind.DOWN)!!.keys)
        // Moving the block at index 2 to the top turns b, c, a into a, b, c.
        assertEquals(listOf("a", "b", "c"), moveBlock(listOf("b", "c", "a"), 2, 2, MoveKind.TOP))
    }
}

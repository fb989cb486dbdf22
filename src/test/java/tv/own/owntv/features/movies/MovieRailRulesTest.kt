/*
 * Checks two helpers of the movie rail. MovieNameOverride swaps in a name from the section's item
 * names, where movie 1 is keyed "MOVIE:1". RailCountsFlow folds item-count flows into one map from
 * rail key to count. Each flow is read once with first() inside runBlocking.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.CategoryItemCount
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.features.live.LiveRailItem

/** The rules the movie rail rests on: renamed movies and the merged per-key counts. */
@RunWith(RobolectricTestRunner::class)
class MovieRailRulesTest {
    @Test
    fun aRenamedMovieShowsItsNameAndOthersPassUnchanged() = runBlocking {
        // Only movie 1 has an item name, so movie 2 must pass through untouched.
        val override = MovieNameOverride(SectionCustomizations(itemNames = mapOf("MOVIE:1" to "Mine")))
        val renamed = MovieEntity(id = 1, sourceId = 1, name = "Provider", streamUrl = "u")
        val other = MovieEntity(id = 2, sourceId = 1, name = "Other", streamUrl = "u")
        assertEquals("Mine", override(renamed).name)
        // assertSame checks identity rather than equality: a movie without a custom name comes
        // back as the same object, not a copy.
        assertSame(other, override(other))
    }

    @Test
    fun railCountsMergeTheFolderCountsWithEachKeysCount() = runBlocking {
        // Folder counts arrive as (category id, count) pairs. Category 8 has zero items but still
        // gets its own Folder(8) entry with 0 instead of being dropped.
        val folders = RailCountsMapFlow(flowOf(listOf(CategoryItemCount(7, 3), CategoryItemCount(8, 0))))
        val favourites = ItemCountFlow(flowOf(2), LiveRailItem(LiveKey.Favorites, "Favourites"))
        val counts = RailCountsFlow(arrayOf(favourites, folders)).first()
        // The merged map holds the Favorites count of 2 beside each folder's entry.
        assertEquals(mapOf(LiveKey.Favorites to 2, LiveKey.Folder(7) to 3, LiveKey.Folder(8) to 0), counts)
    }
}

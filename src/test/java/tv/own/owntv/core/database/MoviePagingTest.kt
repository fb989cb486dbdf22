/*
 * Exercises each movie paging query of the DAO against an in-memory database: all movies, a
 * category folder, favourites, history and custom lists. Every case loads one refresh page through
 * names and compares titles, so both which movies a query keeps and their order are checked. Four
 * movies in category 7 get ids 1 to 4 and sortOrder 0 to 3. Those ids are used directly by the
 * favourite, history, order and member rows.
 */
package tv.own.owntv.core.database

import androidx.paging.PagingSource
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.core.database.entity.ContentOrderEntity
import tv.own.owntv.core.database.entity.CustomCategoryMemberEntity
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType

/** The movie section's paging queries: the order and the filter of each kind of rail key. */
@RunWith(RobolectricTestRunner::class)
class MoviePagingTest {
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), OwnTVDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    /**
     * Loads the first page of up to 50 rows with no key. The cast to Page fails the test if the
     * source returns an error.
     */
    private fun names(source: PagingSource<Int, MovieEntity>): List<String> = runBlocking {
        (source.load(PagingSource.LoadParams.Refresh(null, 50, false)) as PagingSource.LoadResult.Page).data.map { it.name }
    }

    @Test
    fun eachRailKeyPagesItsMoviesInItsOrder() = runBlocking {
        val pid = db.profileDao().insert(ProfileEntity(name = "P"))
        val sid = db.sourceDao().insert(SourceEntity(name = "S", type = SourceType.M3U, url = "http://127.0.0.1/"))
        db.movieDao().insertAll(
            listOf("Zulu", "alpha", "Mike", "Bravo").mapIndexed { i, n ->
                MovieEntity(id = i + 1L, sourceId = sid, categoryId = 7, name = n, streamUrl = "u$i", sortOrder = i)
            },
        )
        val dao = db.movieDao()
        val ids = listOf(sid)
        // Without alpha, the stored sortOrder decides the order. With alpha, names sort ignoring
        // case, so alpha comes before Bravo.
        assertEquals(listOf("Zulu", "alpha", "Mike", "Bravo"), names(dao.pagingAll(ids, "", alpha = false)))
        assertEquals(listOf("alpha", "Bravo", "Mike", "Zulu"), names(dao.pagingAll(ids, "", alpha = true)))
        // The filter A keeps names containing an a in either case: alpha and Bravo, but not Mike
        // or Zulu.
        assertEquals(listOf("alpha", "Bravo"), names(dao.pagingAll(ids, "A", alpha = true)))
        // A source id with no rows pages nothing.
        assertEquals(emptyList<String>(), names(dao.pagingAll(listOf(-1L), "", alpha = false)))

        // A folder puts what the profile ordered first, then the rest in the chosen order.
        db.contentOrderDao().insertAll(listOf(ContentOrderEntity(pid, MediaType.MOVIE, "folder", 3, 0)))
        // Item 3, Mike, has position 0 in the folder order, so it leads. The other three follow
        // either alphabetically or by sortOrder.
        assertEquals(listOf("Mike", "alpha", "Bravo", "Zulu"), names(dao.pagingByCategory(7, pid, "folder", "", alpha = true)))
        assertEquals(listOf("Mike", "Zulu", "alpha", "Bravo"), names(dao.pagingByCategory(7, pid, "folder", "", alpha = false)))

        db.favoriteDao().add(FavoriteEntity(pid, MediaType.MOVIE, 1, addedAt = 1))
        db.favoriteDao().add(FavoriteEntity(pid, MediaType.MOVIE, 4, addedAt = 2))
        // Zulu was added at 1 and Bravo at 2, so the later favourite comes first.
        assertEquals(listOf("Bravo", "Zulu"), names(dao.pagingFavorites(pid, "__fav__", ids, "", alpha = false)))

        db.historyDao().record(WatchHistoryEntity(pid, MediaType.MOVIE, 2, watchedAt = 5))
        db.historyDao().record(WatchHistoryEntity(pid, MediaType.MOVIE, 3, watchedAt = 9))
        // Mike was watched at 9 and alpha at 5, so the most recent comes first.
        assertEquals(listOf("Mike", "alpha"), names(dao.pagingHistory(pid, ids, "")))

        // Members are inserted with raw SQL. The row for the other list checks that only the
        // requested context key is paged.
        db.openHelper.writableDatabase.execSQL(
            "INSERT INTO custom_category_members (profileId, mediaType, contextKey, itemId, position) VALUES " +
                "($pid, 'MOVIE', 'mine', 4, 0), ($pid, 'MOVIE', 'mine', 1, 1), ($pid, 'MOVIE', 'other', 2, 0)",
        )
        // mine holds item 4 at position 0 and item 1 at position 1, which gives Bravo then Zulu.
        assertEquals(listOf("Bravo", "Zulu"), names(dao.pagingCustom(pid, "mine", ids, "")))
    }
}

/*
 * Builds the favorite movies row for one profile. It asks the movie DAO for a snapshot of
 * favorites among the given ids, capped at 50. It then drops movies hidden by key and movies whose
 * category is hidden.
 */
package tv.own.owntv.core.home

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.model.HomeConfig
import tv.own.owntv.core.model.HomeRow

/**
 * Async wrapper for favorite movies row, without hidden movies and movies in hidden categories.
 */
class HomeFeedReaderFavMoviesAsync(
    private val config: HomeConfig,
    private val movieIds: Set<Long>,
    private val reader: HomeFeedReader,
    private val profileId: Long,
    private val hidden: HomeFeedReader.HiddenState,
) {
    suspend fun load(): List<MovieEntity> {
        // Skips the query and yields an empty row when the row is not in the visible order or no
        // ids were given.
        val pool =
            if (config.visibleOrder.contains(HomeRow.FAVORITE_MOVIES) && movieIds.isNotEmpty()) {
                reader.movieDao.snapshotFavoritesManual(
                    profileId, "__fav__", movieIds.toList(), 50,
                )
            } else emptyList()
        return pool.filter {
            // Movies with no category pass this check and are removed only if hidden by key.
            !hidden.movie.hiddenItems.containsKey(CustomizeKeys.movie(it)) &&
                (it.categoryId == null || it.categoryId !in hidden.movieCats)
        }
    }
}

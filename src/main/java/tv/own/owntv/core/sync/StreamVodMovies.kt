package tv.own.owntv.core.sync

import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SourceEntity

// Streams the whole movie list in a single request without a category filter,
// adding movies as they arrive.
internal suspend fun streamVodMovies(
    syncer: XtreamSyncer,
    entity: SourceEntity,
    toMovie: (
        id: String, categoryId: String?, title: String, rating: Double,
        posterUrl: String?, genre: String?, streamUrl: String, addedAt: Long,
    ) -> MovieEntity,
    add: suspend (MovieEntity) -> Unit,
) = syncer.xtream.streamVod(
    entity,
    toMovie = toMovie,
    add = add,
    ignoreByteProgress = SyncSupport.ignoreByteProgress,
)

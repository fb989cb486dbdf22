package tv.own.owntv.core.sync

import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.parser.XtCategory

// Streams the movies of one category.
internal suspend fun streamVodCategory(
    syncer: XtreamSyncer,
    entity: SourceEntity,
    toMovie: (
        id: String, categoryId: String?, title: String, rating: Double,
        posterUrl: String?, genre: String?, streamUrl: String, addedAt: Long,
    ) -> MovieEntity,
    category: XtCategory,
    add: suspend (MovieEntity) -> Unit,
) = syncer.xtream.streamVod(entity, category.id, toMovie, add, SyncSupport.ignoreByteProgress)

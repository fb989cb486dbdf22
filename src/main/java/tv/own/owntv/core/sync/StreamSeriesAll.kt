package tv.own.owntv.core.sync

import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.SourceEntity

// Streams the whole series list in a single request without a category filter,
// adding series as they arrive.
internal suspend fun streamSeriesAll(
    syncer: XtreamSyncer,
    entity: SourceEntity,
    toSeries: (
        id: String, categoryId: String?, title: String, posterUrl: String?,
        rating: Double, genre: String?, totalSeasons: Int, totalEpisodes: Long, addedAt: Long,
    ) -> SeriesEntity,
    add: suspend (SeriesEntity) -> Unit,
) = syncer.xtream.streamSeries(
    entity,
    toSeries = toSeries,
    add = add,
    ignoreByteProgress = SyncSupport.ignoreByteProgress,
)

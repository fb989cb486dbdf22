package tv.own.owntv.core.sync

import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.parser.XtCategory

/** Streams the series of one category. */
internal suspend fun XtreamSyncer.syncSeriesStream(
    entity: SourceEntity,
    toSeries: (
        srcId: String, name: String?, poster: String, group: String?,
        rating: Double, plot: String?, catalogOrder: Int, lastModified: Long, contentKey: Long,
    ) -> SeriesEntity,
    category: XtCategory,
    add: suspend (SeriesEntity) -> Unit,
) = xtream.streamSeries(entity, category.id, toSeries, add, SyncSupport.ignoreByteProgress)

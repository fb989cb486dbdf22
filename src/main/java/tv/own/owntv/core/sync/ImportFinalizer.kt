package tv.own.owntv.core.sync

import androidx.room.withTransaction
import tv.own.owntv.core.catalog.ProviderCatalogMetadataParser
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.SeriesDao

/**
 * What follows an import: the content index of the movies and series written since the last one
 * (bare title, title signature, year, language, advertised quality and capabilities, read from
 * the provider's titles), the user data of items that went, and the counts of what a source holds.
 */
class ImportFinalizer(
    private val db: OwnTVDatabase,
    private val channelDao: ChannelDao,
    private val movieDao: MovieDao,
    private val seriesDao: SeriesDao,
) {
    suspend fun contentCounts(sourceId: Long) = SyncCounts(
        channels = channelDao.countForSourceOnce(sourceId),
        movies = movieDao.countForSourceOnce(sourceId),
        series = seriesDao.countForSourceOnce(sourceId),
    )

    /** Drops the favourites, episode progress and custom order of items that are gone, in every profile and source. */
    suspend fun purgeOrphans() {
        db.favoriteDao().purgeOrphans()
        db.progressDao().purgeOrphans()
        db.contentOrderDao().purgeOrphans()
    }

    /** Indexes the source's unindexed movies and series; returns how many rows it read. */
    suspend fun indexContent(sourceId: Long): Int = db.withTransaction {
        val movies = movieDao.unindexedForSource(sourceId)
        for (m in movies) {
            val meta = ProviderCatalogMetadataParser.parse(m.name, null)
            movieDao.setIndex(m.id, meta.canonicalTitle, meta.titleSignature, m.year ?: meta.year, meta.language, meta.qualityRank, meta.capabilities)
        }
        val series = seriesDao.unindexedForSource(sourceId)
        for (s in series) {
            val meta = ProviderCatalogMetadataParser.parse(s.name, null)
            seriesDao.setIndex(s.id, meta.canonicalTitle, meta.titleSignature, s.year ?: meta.year, meta.language, meta.qualityRank, meta.capabilities)
        }
        movies.size + series.size
    }
}

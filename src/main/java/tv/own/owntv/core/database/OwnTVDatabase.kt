/*
 * Declares the app's single Room database: every table entity and SQL view it holds, its schema
 * version, and the converters that turn enums into stored strings and codes. Room generates the
 * concrete class, with one abstract getter per DAO, and databaseModule builds it once and hands
 * each DAO out as a singleton. The companion keeps the index statements of the EPG programme
 * table.
 */
package tv.own.owntv.core.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import tv.own.owntv.core.database.dao.CatalogBackfillDao
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.ContentOrderDao
import tv.own.owntv.core.database.dao.CustomCategoryDao
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.MetadataDao
import tv.own.owntv.core.database.dao.TrendingDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.PlaybackPrefsDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.RecordingDao
import tv.own.owntv.core.database.dao.ReminderDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SeriesSortOrderDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.dao.SubtitleDao
import tv.own.owntv.core.database.dao.TombstoneDao
import tv.own.owntv.core.database.dao.UserDataKeyDao
import tv.own.owntv.core.database.entity.CatalogBackfillEntity
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.ChannelFtsEntity
import tv.own.owntv.core.database.entity.ChannelGroupView
import tv.own.owntv.core.database.entity.ContentOrderEntity
import tv.own.owntv.core.database.entity.CustomCategoryMemberEntity
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.EpgChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.EpisodeSnapshotView
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.MetadataMatchEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackPrefsEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.ProfileSourceCrossRef
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.database.entity.RecordingRuleEntity
import tv.own.owntv.core.database.entity.ReminderEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.SeriesEpisodeView
import tv.own.owntv.core.database.entity.SeriesGroupView
import tv.own.owntv.core.database.entity.SeriesSortOrderEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.SubtitleCacheEntity
import tv.own.owntv.core.database.entity.SubtitleLinkEntity
import tv.own.owntv.core.database.entity.SubtitleSelectionEntity
import tv.own.owntv.core.database.entity.SubtitleTimingEntity
import tv.own.owntv.core.database.entity.TvSeriesView
import tv.own.owntv.core.database.entity.TrendingItemEntity
import tv.own.owntv.core.database.entity.UserDataTombstoneEntity
import tv.own.owntv.core.database.entity.VodItemView
import tv.own.owntv.core.database.entity.VodMovieGroupView
import tv.own.owntv.core.database.entity.VodMovieView
import tv.own.owntv.core.database.entity.WatchHistoryEntity

/**
 * Room checks every DAO query against this list of entities and views at compile time, so any
 * table or view that a query names must be listed here. With version 1 and exportSchema false, no
 * schema JSON file is written.
 */
@Database(
    entities = [
        ProfileEntity::class, SourceEntity::class, ProfileSourceCrossRef::class, CategoryEntity::class,
        ChannelEntity::class, ChannelFtsEntity::class, MovieEntity::class, SeriesEntity::class, EpisodeEntity::class,
        FavoriteEntity::class, PlaybackProgressEntity::class, WatchHistoryEntity::class, ContentOrderEntity::class,
        CustomCategoryMemberEntity::class, SeriesSortOrderEntity::class, PlaybackPrefsEntity::class,
        UserDataTombstoneEntity::class, DownloadEntity::class, SubtitleSelectionEntity::class,
        SubtitleTimingEntity::class, SubtitleCacheEntity::class, SubtitleLinkEntity::class,
        MetadataCacheEntity::class, MetadataMatchEntity::class, RecordingEntity::class, RecordingRuleEntity::class,
        ReminderEntity::class, EpgChannelEntity::class, EpgProgrammeEntity::class, CatalogBackfillEntity::class,
        TrendingItemEntity::class,
    ],
    views = [
        VodMovieView::class, TvSeriesView::class, VodItemView::class, SeriesEpisodeView::class,
        EpisodeSnapshotView::class, ChannelGroupView::class, VodMovieGroupView::class, SeriesGroupView::class,
    ],
    version = 1,
    exportSchema = false,
)
/**
 * Applies OwnTVConverters to every entity, view and DAO of this database, so MediaType.LIVE is
 * written as 'CHANNEL' and RecordingStatus.RECORDING as 'RUNNING'. Raw SQL in views and DAO
 * queries must therefore compare against those stored strings, not the enum names.
 */
@TypeConverters(OwnTVConverters::class)
abstract class OwnTVDatabase : RoomDatabase() {
    /**
     * Room generates the implementation of each getter, and databaseModule calls each one once and
     * registers the result as a Koin singleton.
     */
    abstract fun profileDao(): ProfileDao
    abstract fun sourceDao(): SourceDao
    abstract fun categoryDao(): CategoryDao
    /**
     * Also backs catchupChannelCountFlow, which skips this DAO and returns 0 when it is given no
     * playlist ids.
     */
    abstract fun channelDao(): ChannelDao
    abstract fun movieDao(): MovieDao
    abstract fun seriesDao(): SeriesDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun progressDao(): ProgressDao
    abstract fun historyDao(): HistoryDao
    abstract fun contentOrderDao(): ContentOrderDao
    /**
     * Its stableItemKeys use the same `<mediaType>:<itemId>` form as CustomizeKeys, so the two key
     * formats have to change together for stored customizations to keep matching custom category
     * members.
     */
    abstract fun customCategoryDao(): CustomCategoryDao
    abstract fun seriesSortOrderDao(): SeriesSortOrderDao
    abstract fun playbackPrefsDao(): PlaybackPrefsDao
    abstract fun tombstoneDao(): TombstoneDao
    abstract fun downloadDao(): DownloadDao
    abstract fun subtitleDao(): SubtitleDao
    abstract fun metadataDao(): MetadataDao
    abstract fun recordingDao(): RecordingDao
    abstract fun epgDao(): EpgDao
    abstract fun reminderDao(): ReminderDao
    abstract fun catalogBackfillDao(): CatalogBackfillDao
    abstract fun trendingDao(): TrendingDao
    abstract fun userDataKeyDao(): UserDataKeyDao

    /**
     * Both statements use IF NOT EXISTS, so running them while the indexes are already present
     * changes nothing. The names follow Room's index_<table>_<columns> pattern, for example
     * index_epg_programmes_stopMs for the single stopMs column, so they must be kept in step with
     * the entity's index declarations.
     */
    companion object {
        /**
         * The non-unique indexes of the tables, as Room creates them from the entities; the EPG import
         * recreates those of `epg_programmes` with these statements.
         */
        val EXPECTED_NON_UNIQUE_INDEXES: Map<String, List<String>> = mapOf(
            "epg_programmes" to listOf(
                "CREATE INDEX IF NOT EXISTS `index_epg_programmes_epgChannelId_startMs` ON `epg_programmes` (`epgChannelId`, `startMs`)",
                "CREATE INDEX IF NOT EXISTS `index_epg_programmes_stopMs` ON `epg_programmes` (`stopMs`)",
            ),
        )
    }
}

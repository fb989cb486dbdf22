/*
 * Assembles one profile's Home screen in a single suspend call. read starts the independent loads
 * in parallel inside one coroutine scope: the home config, the source id sets and the continuation
 * items. From their results it builds the hidden state, the channel rows with their on-now guides,
 * the hero, the favourites and the trending row. Flows are read once with first, so the Feed is a
 * snapshot that does not update by itself.
 */
package tv.own.owntv.core.home

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import tv.own.owntv.core.content.AdultCategoryClassifier
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.ChannelWithWatchedAt
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.dao.TrendingDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.TrendingItemEntity
import tv.own.owntv.core.launcher.LauncherContinuationItem
import tv.own.owntv.core.launcher.LauncherContinuationKind
import tv.own.owntv.core.launcher.LauncherContinuationPlanner
import tv.own.owntv.core.live.GuideReader
import tv.own.owntv.core.model.HomeConfig
import tv.own.owntv.core.model.HomeRow
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.repository.activeSourceIds
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.trending.AdvertisedQuality

/**
 * Reads one snapshot of a profile's Home rows from the database: continue watching, the hero, the
 * recent and favourite channels with their on-now guide, favourite movies and series, and the
 * trending row, each limited to the profile's sources and without what the profile hides.
 */
class HomeFeedReader(
    internal val planner: LauncherContinuationPlanner,
    internal val movieDao: MovieDao,
    internal val seriesDao: SeriesDao,
    internal val channelDao: ChannelDao,
    private val categoryDao: CategoryDao,
    private val customizationStore: CustomizationStore,
    internal val sourceDao: SourceDao,
    settingsRepository: SettingsRepository,
    private val profileDao: ProfileDao,
    private val trendingDao: TrendingDao,
    private val guideReader: GuideReader,
) {
    /**
     * Internal, like planner, movieDao, seriesDao, channelDao and sourceDao, for the helper
     * loaders that are handed this reader.
     */
    internal val settings: SettingsRepository = settingsRepository

    /** What the profile hides: items and categories of movies and series (adult ones too on a kids profile). */
    data class HiddenState(
        val movie: SectionCustomizations,
        val series: SectionCustomizations,
        val movieCats: Set<Long>,
        val seriesCats: Set<Long>,
    )

    /** One profile's Home rows. */
    data class Feed(
        val config: HomeConfig,
        val continuation: List<LauncherContinuationItem>,
        val heroItems: List<HeroItem>,
        val recentLive: List<ChannelEntity>,
        val favoriteLive: List<ChannelEntity>,
        val recentGuide: GuideSliceState,
        val favoriteGuide: GuideSliceState,
        val favoriteMovies: List<MovieEntity>,
        val favoriteSeries: List<SeriesEntity>,
        val trending: List<TrendingHomeItem>,
    )

    /**
     * coroutineScope makes the parallel loads children of this call: if any of them throws, the
     * others are cancelled and read rethrows, so no partial Feed is returned.
     */
    suspend fun read(profileId: Long): Feed = coroutineScope {
        val config = async { HomeFeedReaderConfigAsync(this@HomeFeedReader, profileId).load() }
        val allIds = async { HomeFeedReaderAllIdsAsync(this@HomeFeedReader, profileId).load() }
        val liveIds = async { liveIdsAsync(profileId) }
        val movieIds = async { movieIdsAsync(profileId) }
        val seriesIds = async { activeSourceIds(settings, sourceDao, profileId, MediaType.SERIES).toSet() }
        val continuation = async { HomeFeedReaderContinuationAsync(this@HomeFeedReader, profileId).load() }
        /**
         * The hidden state needs all source ids, so it waits for that load while the other loads
         * keep running.
         */
        val hidden = hiddenState(profileId, allIds.await().toList())
        val recent = recentLiveAsync(profileId, liveIds.await())
        val recentLive = recent.map { it.channel }
        /**
         * A favourite is kept only when its channel's source is among the live source ids, the
         * same set the recent row is read with.
         */
        val favLive = favouritesAsync(profileId).filter { it.sourceId in liveIds.await() }
        val cfg = config.await()
        val ids = allIds.await()
        Feed(
            config = cfg,
            continuation = continuation.await(),
            heroItems = heroItems(cfg, continuation.await(), recent),
            recentLive = recentLive,
            favoriteLive = favLive,
            recentGuide = recentGuideAsync(cfg, profileId, liveIds.await(), recentLive),
            favoriteGuide = favoriteGuideAsync(cfg, profileId, liveIds.await(), favLive),
            favoriteMovies = HomeFeedReaderFavMoviesAsync(cfg, movieIds.await(), this@HomeFeedReader, profileId, hidden).load(),
            favoriteSeries = favSeriesAsync(cfg, seriesIds.await(), profileId, hidden),
            trending = if (HomeRow.TRENDING in cfg.visibleOrder) {
                // Source order becomes a rank by position: ids 7 then 3 give {7 to 0, 3 to 1}, so
                // a source earlier in that order wins ties. The trending query runs only when its
                // row is visible.
                trending(movieIds.await(), seriesIds.await(), hidden, ids.withIndex().associate { (i, id) -> id to i })
            } else {
                emptyList()
            },
        )
    }

    /**
     * Hidden categories are worked out per media type over the categories of all the profile's
     * sources, together with the profile's own hidden categories and its kids flag.
     */
    private suspend fun hiddenState(profileId: Long, sourceIds: List<Long>): HiddenState {
        // A missing profile counts as not kids, because null == true is false.
        val kids = profileDao.getById(profileId)?.isKids == true
        val movie = customizationStore.observe(profileId, MediaType.MOVIE).first()
        val series = customizationStore.observe(profileId, MediaType.SERIES).first()
        return HiddenState(
            movie = movie,
            series = series,
            movieCats = AdultCategoryClassifier.hiddenCategoryIds(
                categoryDao.observe(sourceIds, MediaType.MOVIE).first(), movie.hiddenCategories, kids,
            ),
            seriesCats = AdultCategoryClassifier.hiddenCategoryIds(
                categoryDao.observe(sourceIds, MediaType.SERIES).first(), series.hiddenCategories, kids,
            ),
        )
    }

    /** Newest engagement first: the last channel and the movies and episodes in progress, as the config allows. */
    private suspend fun heroItems(
        config: HomeConfig,
        continuation: List<LauncherContinuationItem>,
        recent: List<ChannelWithWatchedAt>,
    ): List<HeroItem> {
        // Each candidate holds its engagement time and a resolver that has not run yet, so the
        // lookups are made only for the HERO_LIMIT newest candidates.
        val candidates = buildList {
            // Only the single most recent channel can be a hero; live continuation items reach the
            // else branch below and add nothing.
            if (config.heroIncludeLive) recent.firstOrNull()?.let { add(HeroCandidate(it.watchedAt, HeroLiveResolver(it)::invoke)) }
            for (item in continuation) {
                when (item.kind) {
                    LauncherContinuationKind.MOVIE -> if (config.heroIncludeMovies) {
                        add(HeroCandidate(item.lastEngagementMs) {
                            // checkNotNull turns a missing movie into an exception, which the
                            // final runCatching drops. This happens after take, so six candidates
                            // with one of the newest five gone give four heroes, not five.
                            HeroItem.MovieHero(checkNotNull(movieDao.getById(item.sourceItemId)), item.positionMs)
                        })
                    }
                    LauncherContinuationKind.EPISODE -> if (config.heroIncludeSeries) {
                        add(HeroCandidate(item.lastEngagementMs) {
                            // Both the series and the episode must still exist; a null from either
                            // lookup drops this hero.
                            HeroItem.SeriesHero(
                                checkNotNull(seriesDao.getSeriesById(item.sourceItemId)),
                                checkNotNull(seriesDao.getEpisodeById(item.targetItemId)),
                                item.positionMs,
                            )
                        })
                    }
                    else -> Unit
                }
            }
        }
        // A title gone from the database since it was watched is left out.
        return candidates.sortedWith(HeroCandidateByEngagedAtDesc()).take(HERO_LIMIT)
            .mapNotNull { runCatching { it.resolve() }.getOrNull() }
    }

    /**
     * The published trending rows of the profile's sources, by trending rank, then source order,
     * then quality, then the order the versions were found; one version a title.
     */
    private suspend fun trending(
        movieIds: Set<Long>,
        seriesIds: Set<Long>,
        hidden: HiddenState,
        sourceRanks: Map<Long, Int>,
    ): List<TrendingHomeItem> {
        // Each trending row is resolved to the movie or series it names. It is kept only if that
        // item's source is one of the profile's sources and is the same source the row was
        // published for, and neither the item nor its category is hidden. Rows of any other
        // content type give null and are dropped.
        val items = trendingDao.all().mapNotNull { row ->
            when (row.contentType) {
                TrendingItemEntity.MOVIE -> movieDao.getById(row.contentId)
                    ?.takeIf { it.sourceId in movieIds && it.sourceId == row.sourceId }
                    ?.takeIf { CustomizeKeys.movie(it) !in hidden.movie.hiddenItems && it.categoryId !in hidden.movieCats }
                    ?.let { TrendingHomeItem.Movie(it, row) }
                TrendingItemEntity.SERIES -> seriesDao.getSeriesById(row.contentId)
                    ?.takeIf { it.sourceId in seriesIds && it.sourceId == row.sourceId }
                    ?.takeIf { CustomizeKeys.series(it) !in hidden.series.hiddenItems && it.categoryId !in hidden.seriesCats }
                    ?.let { TrendingHomeItem.Series(it, row) }
                else -> null
            }
        }
        val order = PositionTieBreaker(QualityRankTieBreaker(SourceRankThenBy(TrendingRankComparatorA(), sourceRanks), this))
        // distinctBy keeps the first of each content type and tmdbId pair after sorting, so the
        // best-ordered version of a title stands for all its copies.
        return items.sortedWith(order).distinctBy { it.snapshot.contentType to it.snapshot.tmdbId }
    }

    /** The on-now slice of [channels] of [sourceIds]: each one's programme airing now, shifted as the guide is. */
    internal suspend fun liveGuide(profileId: Long, sourceIds: Set<Long>, channels: List<ChannelEntity>): GuideSliceState {
        // Channels outside the given sources are dropped first; if none are left, the guide is not
        // queried and an empty state with now 0 is returned.
        val shown = channels.filter { it.sourceId in sourceIds }
        if (shown.isEmpty()) return GuideSliceState()
        // One clock reading serves both the guide lookup and the returned state, so the state
        // reports the instant the programmes were chosen for.
        val now = System.currentTimeMillis()
        val slots = guideReader.onNow(
            shown,
            customizationStore.observe(profileId, MediaType.LIVE).first(),
            settings.epgOffsetMinutes.first(),
            now,
            GUIDE_LOOK_AHEAD_MS,
            providerFallback = true,
        )
        // Only the now programme of each slot is kept; the rest of the slot is discarded.
        return GuideSliceState(shown, slots.mapValues { it.value.now }, now)
    }

    /** The rank of an [AdvertisedQuality] name; 0 for an unknown one. */
    internal fun homeQualityRank(advertisedQuality: String): Int =
        AdvertisedQuality.entries.firstOrNull { it.name == advertisedQuality }?.rank ?: 0

    private companion object {
        const val HERO_LIMIT = 5
        /**
         * Four hours, 14,400,000 ms, passed to onNow as its look-ahead span.
         */
        const val GUIDE_LOOK_AHEAD_MS = 4 * 60 * 60 * 1000L
    }
}

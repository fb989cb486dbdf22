package tv.own.owntv.features.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tv.own.owntv.core.backup.UserDataWriter
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.dao.TrendingDao
import tv.own.owntv.core.database.dao.resolveExistingProfileId
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.home.GuideSliceState
import tv.own.owntv.core.home.HeroItem
import tv.own.owntv.core.home.HomeFeedReader
import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.core.launcher.LauncherContinuationItem
import tv.own.owntv.core.metadata.MetadataImages
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.model.HomeConfig
import tv.own.owntv.core.model.HomeRow
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.player.HeroPreviewEngine

/** What the Home section shows: the profile's rows, the hero in front and the trending item in front. */
data class HomeUiState(
    val loading: Boolean = true,
    val config: HomeConfig = HomeConfig(),
    val heroItems: List<HeroItem> = emptyList(),
    val activeHeroIndex: Int = 0,
    val continueItems: List<LauncherContinuationItem> = emptyList(),
    val recentLive: List<ChannelEntity> = emptyList(),
    val favoriteLive: List<ChannelEntity> = emptyList(),
    val recentGuide: GuideSliceState = GuideSliceState(),
    val favoriteGuide: GuideSliceState = GuideSliceState(),
    val favoriteMovies: List<MovieEntity> = emptyList(),
    val favoriteSeries: List<SeriesEntity> = emptyList(),
    val trendingItems: List<TrendingHomeItem> = emptyList(),
    val trendingIndex: Int = 0,
)

/** The genres, number of versions and title logo shown with a trending title's details. */
data class TrendingExtras(
    val genres: List<String>,
    val versions: Int,
    val logoUrl: String?,
)

/** The Home section: loads the active profile's rows and plays, resumes and opens what they hold. */
@OptIn(ExperimentalCoroutinesApi::class)
class HomeViewModel(
    private val feedReader: HomeFeedReader,
    internal val movieDao: MovieDao,
    internal val seriesDao: SeriesDao,
    private val channelDao: ChannelDao,
    private val categoryDao: CategoryDao,
    private val sourceDao: SourceDao,
    private val settings: SettingsRepository,
    private val profileDao: ProfileDao,
    private val heroPreviewEngine: HeroPreviewEngine,
    internal val historyDao: HistoryDao,
    private val progressDao: ProgressDao,
    private val metadata: MetadataRepository,
    private val trendingDao: TrendingDao,
    internal val favoriteDao: FavoriteDao,
    private val userDataWriter: UserDataWriter,
) : ViewModel() {
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /** A profile id to load, or null for the current profile. */
    internal val reloadRequests = MutableSharedFlow<Long?>(extraBufferCapacity = 8)

    private val profileId: StateFlow<Long> = settings.activeProfileId
        .stateIn(viewModelScope, SharingStarted.Eagerly, -1L)

    /** The movie or episode watched last, to continue from the Home key. */
    val continueTarget: StateFlow<ContinueTarget?> = profileId
        .flatMapLatest { pid ->
            val history = flow<Any?> { continueTargetFlow(this@HomeViewModel, pid) }.map { it as WatchHistoryEntity? }
            // Where it stopped is saved after its history entry, and changes where it continues.
            ContinueTargetFlow(combine(history, progressChanges(pid)) { entry, _ -> entry }, this, pid)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val favoriteMovieIds: StateFlow<Set<Long>> = favoriteIds(MediaType.MOVIE)
    val favoriteSeriesIds: StateFlow<Set<Long>> = favoriteIds(MediaType.SERIES)

    private val heroFocused = MutableStateFlow(false)
    private val previewEnabled = MutableStateFlow(true)

    /** Whether the hero's preview may play: the hero focused and shown, previews on, and a hero to show. */
    val isPreviewActive: StateFlow<Boolean> = combine(heroFocused, previewEnabled, settings.heroPreviewEnabled, uiState) { focused, enabled, setting, state ->
        isPreviewActive(focused, enabled && setting, HomeRow.HERO in state.config.visibleOrder, state)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    init {
        viewModelScope.launch { reloadRequests.collectLatest { ProfileLoader(this@HomeViewModel)(it) } }
        viewModelScope.launch { profileId.collect { if (it >= 0) reloadRequests.emit(it) } }
        viewModelScope.launch { trendingDao.observeAll().collect(TrendingReloadCollector<Any>(this@HomeViewModel)) }
        // What playback records (the last channel, movie or episode, and where a movie or episode stopped) changes the continue rows.
        viewModelScope.launch {
            profileId.flatMapLatest { merge(historyDao.observeMostRecent(it), progressChanges(it)) }.collect { reloadRequests.emit(null) }
        }
        // The rows shown, hidden or moved in Settings > Home.
        viewModelScope.launch {
            profileId.flatMapLatest { settings.homeConfig(it) }.distinctUntilChanged().collect { reloadRequests.emit(null) }
        }
        // A channel, movie or series favourited or unfavourited elsewhere changes the favourite rows.
        viewModelScope.launch {
            profileId.flatMapLatest { pid -> combine(listOf(MediaType.LIVE, MediaType.MOVIE, MediaType.SERIES).map { favoriteDao.observeFavoriteIds(pid, it) }) { it.toList() } }
                .distinctUntilChanged().collect { reloadRequests.emit(null) }
        }
    }

    /** Emits whenever a movie's or a series' latest episode's saved position changes. */
    private fun progressChanges(pid: Long): Flow<Any> =
        merge(progressDao.observeMovieProgress(pid), progressDao.observeLatestEpisodeProgressPerSeries(pid))

    private fun favoriteIds(type: MediaType): StateFlow<Set<Long>> =
        FavoriteIdsFlow(profileId.transformLatest { FavoriteIdsFlatMap(this@HomeViewModel, type)(this, it) })
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    internal suspend fun currentProfileId(): Long? = profileDao.resolveExistingProfileId(settings.activeProfileId.first())

    internal suspend fun loadHomeData(profileId: Long) {
        val feed = feedReader.read(profileId)
        _uiState.update { old ->
            val hero = old.heroItems.getOrNull(old.activeHeroIndex)
            HomeUiState(
                loading = false,
                config = feed.config,
                heroItems = feed.heroItems,
                // The hero in front stays in front when it is still there.
                activeHeroIndex = feed.heroItems.indexOf(hero).coerceAtLeast(0),
                continueItems = feed.continuation,
                recentLive = feed.recentLive,
                favoriteLive = feed.favoriteLive,
                recentGuide = feed.recentGuide,
                favoriteGuide = feed.favoriteGuide,
                favoriteMovies = feed.favoriteMovies,
                favoriteSeries = feed.favoriteSeries,
                trendingItems = feed.trending,
                trendingIndex = old.trendingIndex.coerceIn(0, (feed.trending.size - 1).coerceAtLeast(0)),
            )
        }
    }

    fun refresh() {
        reloadRequests.tryEmit(null)
    }

    fun setPreviewEnabled(enabled: Boolean) {
        previewEnabled.value = enabled
    }

    fun setHeroFocused(focused: Boolean) {
        heroFocused.value = focused
    }

    /** The user moved to hero [index]: it comes to the front. */
    fun onHeroUserNavigate(index: Int) {
        _uiState.update { if (index in it.heroItems.indices) it.copy(activeHeroIndex = index) else it }
    }

    fun navigateTrending(index: Int) {
        _uiState.update { if (index in it.trendingItems.indices) it.copy(trendingIndex = index) else it }
    }

    /** Plays [hero]'s stream muted behind the hero while the preview may play. */
    fun startPreview(hero: HeroItem) {
        if (!isPreviewActive.value) return
        viewModelScope.launch {
            val url = when (hero) {
                is HeroItem.LiveHero -> hero.channel.streamUrl
                is HeroItem.MovieHero -> hero.movie.streamUrl
                is HeroItem.SeriesHero -> hero.episode.streamUrl
            }
            heroPreviewEngine.play(url, null)
        }
    }

    fun stopPreview() {
        heroPreviewEngine.stop()
    }

    /** Where [entry] continues: the movie or episode at its saved position, or the next episode once one is finished. */
    internal suspend fun resolveContinue(profileId: Long, entry: WatchHistoryEntity): ContinueTarget? = when (entry.contentType) {
        MediaType.MOVIE -> movieDao.getById(entry.itemId)?.let { movie ->
            val position = progressDao.get(profileId, MediaType.MOVIE, movie.id)?.takeUnless { it.completed }?.positionMs ?: 0L
            ContinueTarget(
                ContinueKind.MOVIE, movie.name, if (position > 0) ContinueAction.RESUME else ContinueAction.PLAY,
                movieId = movie.id, positionMs = position,
            )
        }
        MediaType.EPISODE -> seriesDao.getEpisodeById(entry.itemId)?.let { episode ->
            val series = seriesDao.getSeriesById(episode.seriesId) ?: return null
            val progress = progressDao.get(profileId, MediaType.EPISODE, episode.id)
            if (progress?.completed == true) {
                val episodes = seriesDao.episodesBySeries(series.id).first()
                val next = episodes.getOrNull(episodes.indexOfFirst { it.id == episode.id } + 1) ?: return null
                ContinueTarget(ContinueKind.EPISODE, series.name, ContinueAction.NEXT_UP, seriesId = series.id, episodeId = next.id)
            } else {
                val position = progress?.positionMs ?: 0L
                ContinueTarget(
                    ContinueKind.EPISODE, series.name, if (position > 0) ContinueAction.RESUME else ContinueAction.PLAY,
                    seriesId = series.id, episodeId = episode.id, positionMs = position,
                )
            }
        }
        else -> null
    }

    /** The playlist's movie or series behind [item] (null when it is gone or moved to another source). */
    suspend fun resolveTrending(item: TrendingHomeItem): Any? = when (val current = revalidateTrendingItem(item)) {
        is TrendingHomeItem.Movie -> current.movie
        is TrendingHomeItem.Series -> current.series
        null -> null
    }

    /** [item]'s metadata, and whether the service's fields win over the provider's. */
    suspend fun resolveTrendingDetails(item: TrendingHomeItem): TrendingDetailsMetadata {
        val cache = when (item) {
            is TrendingHomeItem.Movie -> metadata.details(item.movie)
            is TrendingHomeItem.Series -> metadata.details(item.series)
        }
        return TrendingDetailsMetadata(cache, settings.metadataMode.first() == MetadataMode.METADATA_FIRST)
    }

    /** How many versions of [item]'s title the profile's playlists have. */
    internal suspend fun versionCount(item: TrendingHomeItem): Int =
        trendingDao.all().count { it.contentType == item.snapshot.contentType && it.tmdbId == item.snapshot.tmdbId }

    /** Adds [item] to the profile's favourites, or removes it when it is one. */
    fun toggleTrendingFavorite(item: TrendingHomeItem) {
        viewModelScope.launch {
            val pid = currentProfileId() ?: return@launch
            val (type, id) = when (item) {
                is TrendingHomeItem.Movie -> MediaType.MOVIE to item.movie.id
                is TrendingHomeItem.Series -> MediaType.SERIES to item.series.id
            }
            if (favoriteDao.exists(pid, type, id)) {
                favoriteDao.remove(pid, type, id)
            } else {
                favoriteDao.add(FavoriteEntity(pid, type, id, sourceId = item.snapshot.sourceId))
            }
            refresh()
        }
    }

    /** The hero's backdrop, title logo and plot: the service's where it has them, else the playlist's. */
    internal suspend fun heroMetadata(item: HeroItem): HomeHeroMetadata = when (item) {
        is HeroItem.LiveHero -> HomeHeroMetadata(logoUrl = item.channel.logoUrl)
        is HeroItem.MovieHero -> metadata.details(item.movie).let { cache ->
            HomeHeroMetadata(
                backdropUrl = MetadataImages.backdrop(cache?.backdropPath) ?: item.movie.backdropUrl,
                logoUrl = MetadataImages.logo(cache?.logoPath),
                plot = cache?.overview ?: item.movie.plot,
            )
        }
        is HeroItem.SeriesHero -> metadata.details(item.series).let { cache ->
            HomeHeroMetadata(
                backdropUrl = MetadataImages.backdrop(cache?.backdropPath) ?: item.series.backdropUrl,
                logoUrl = MetadataImages.logo(cache?.logoPath),
                plot = item.episode.plot ?: cache?.overview ?: item.series.plot,
            )
        }
    }
}

/*
 * Holds the series section's state as flows derived from the active profile's sources. For
 * browsing, these are the rail with its counts and a Paging flow of series for the selected key,
 * query and sort. For the open series, they are its episodes, seasons, order, progress, metadata
 * and downloads. Most derived flows start from ctx, are rebuilt with transformLatest when it
 * changes, and are shared eagerly in viewModelScope. Playing builds a one-season PlayingQueue, and
 * playAt loads each episode into the player after saving the previous one's position. When the
 * queue runs out, seasonEnded is emitted. The init block starts the collectors for the queue,
 * season end, play state and category memory.
 */
package tv.own.owntv.features.series

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.cachedIn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import tv.own.owntv.core.backup.UserDataWriter
import tv.own.owntv.core.content.EpisodeOrder
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.CustomCategoryCount
import tv.own.owntv.core.database.dao.ContentOrderDao
import tv.own.owntv.core.database.dao.CustomCategoryDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SeriesSortOrderDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.SeriesSortOrderEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.download.DownloadManager
import tv.own.owntv.core.launcher.LauncherIntegrationRepository
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.serialize
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.player.ExternalPlayerLauncher
import tv.own.owntv.core.player.enginePinKey
import tv.own.owntv.core.repository.ActiveProfileSources
import tv.own.owntv.core.repository.activeProfileSources
import tv.own.owntv.core.repository.EpisodeLoad
import tv.own.owntv.core.repository.SeriesRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.stalker.StreamUrlResolver
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.core.sync.CatalogPriority
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.player.MediaMeta
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlaylistItem

/**
 * The series section: the category rail and the paged series of the selected key, the open
 * series with its seasons and episodes (in the order the profile set for it), and episode
 * playback as a queue over the season that continues into the next season.
 */
class SeriesViewModel(
    val seriesDao: SeriesDao,
    private val catalogPriority: CatalogPriority,
    val categoryDao: CategoryDao,
    val favoriteDao: FavoriteDao,
    private val historyDao: HistoryDao,
    private val userDataWriter: UserDataWriter,
    val progressDao: ProgressDao,
    val profileDao: ProfileDao,
    private val sourceDao: SourceDao,
    private val seriesRepository: SeriesRepository,
    settingsRepository: SettingsRepository,
    customizationStore: CustomizationStore,
    private val ownTvPlayer: OwnTVPlayer,
    val downloadManager: DownloadManager,
    private val launcherIntegrationRepository: LauncherIntegrationRepository,
    val contentOrderDao: ContentOrderDao,
    val customCategoryDao: CustomCategoryDao,
    val seriesSortOrderDao: SeriesSortOrderDao,
    metadataRepository: MetadataRepository,
    private val externalPlayerLauncher: ExternalPlayerLauncher,
    val streamUrlResolver: StreamUrlResolver,
    val subtitleController: SubtitleController,
) : ViewModel() {
    /**
     * The repositories are exposed under shorter names; the class itself reads settings
     * throughout.
     */
    val settings = settingsRepository
    val customize = customizationStore
    val metadata = metadataRepository

    /** The active profile and the sources whose series it sees. */
    data class Ctx(val profileId: Long, val sourceIds: List<Long>, val sourceNames: Map<Long, String>)

    /** The inputs of the series list. */
    data class Args(val key: LiveKey, val ctx: Ctx, val query: String, val sort: SettingsRepository.SortMode)

    /** The section's customizations and the ids of the hidden categories. */
    data class CustState(val cust: SectionCustomizations, val hiddenCats: Set<Long>)

    /** How a profile orders one series' seasons and episodes. */
    data class SeriesOrder(val seasonsDesc: Boolean, val episodesDesc: Boolean) {
        companion object {
            /**
             * Both directions ascending. This is seriesOrder's starting value.
             */
            val DEFAULT = SeriesOrder(seasonsDesc = false, episodesDesc = false)
        }
    }

    /** The episode the player is on, for saving its progress. */
    data class PlayingEpisodeRef(val ep: EpisodeEntity, val pid: Long, val pinKey: String?)

    /** The episodes being played in order (one season), and whose they are. */
    data class PlayingQueue(
        val episodes: List<EpisodeEntity>,
        val profileId: Long,
        val show: SeriesEntity,
        val parentTmdbId: Int?,
    )

    /**
     * FAVORITES_ORDER_KEY is passed to the favourites paging query. defaultRail is also railItems'
     * value until the full rail is built.
     */
    companion object {
        /** The content_order key that the favourites' own order is stored under. */
        const val FAVORITES_ORDER_KEY = "__fav__"

        /** The rail's fixed head, before the custom categories and folders. */
        val defaultRail: List<LiveRailItem> = listOf(
            LiveRailItem(key = LiveKey.All, label = "All series"),
            LiveRailItem(key = LiveKey.Favorites, label = "Favourites"),
            LiveRailItem(key = LiveKey.Recent, label = "History"),
        )
    }

    // ---- Profile, sources, customizations ------------------------------------------------------

    private val activeSources: Flow<ActiveProfileSources> = activeProfileSources(settings, sourceDao)

    /**
     * Starts as a sentinel with profileId -1 and no sources. The writers below do nothing while
     * profileId is below 0, and the queries here replace an empty source list with [-1].
     */
    val ctx: StateFlow<Ctx> = SourcesCtxFlow(activeSources)
        .stateIn(viewModelScope, SharingStarted.Eagerly, Ctx(-1L, emptyList(), emptyMap()))

    /**
     * transformLatest cancels the previous inner collection when ctx changes. The emit helpers are
     * typed Any?, so each result is cast back.
     */
    val custom: Flow<SectionCustomizations> = ctx.transformLatest<Ctx, Any?> { emitCustomize(this, it) }
        .map { it as SectionCustomizations }

    /**
     * filterIsInstance keeps only Long elements instead of casting the set unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    private val hiddenCategoryIds: Flow<Set<Long>> = ctx.transformLatest<Ctx, Any?> { emitHiddenCategoryIds(this, it) }
        .map { (it as Set<*>).filterIsInstance<Long>().toSet() }

    /**
     * Maps category id to its context key, which pagingSource reads for Folder keys. Sharing is
     * eager, so .value is current there.
     */
    val folderContextKeys: StateFlow<Map<Long, String>> = ctx.transformLatest(CategoryFlowTransform(this)::transform)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * The ordered context keys feed the series pager below.
     */
    @Suppress("UNCHECKED_CAST")
    private val orderedContexts: Flow<Set<String>> = ctx.transformLatest<Ctx, Any?> { emitOrderedContexts(this, it) }
        .map { it as Set<String> }

    val sortMode: Flow<SettingsRepository.SortMode> = settings.sortSeries

    /**
     * Marks keyed by source id. The map is empty when series come from fewer than two sources.
     */
    val playlistMarks = PlaylistMarkFlow(activeSources)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // ---- Rail and list -------------------------------------------------------------------------

    private val _selectedKey = MutableStateFlow<LiveKey>(LiveKey.All)
    /**
     * Set only by selectKey and restoreLastCategory. Every change is also passed to
     * LastCategoryCollector.
     */
    val selectedKey: StateFlow<LiveKey> = _selectedKey.asStateFlow()

    /** While set, rail selections are not remembered as the last category. */
    var lockedKey: LiveKey? = null

    /**
     * This is the raw text; args reads it through TrimmedStringFlow.
     */
    private val query = MutableStateFlow("")

    /**
     * Starts as defaultRail, so the rail's head shows before the categories arrive.
     */
    val railItems: StateFlow<List<LiveRailItem>> = ctx.transformLatest(RailItemsTransform(this))
        .stateIn(viewModelScope, SharingStarted.Eagerly, defaultRail)

    /** Per-rail counts (folders excluded) and the section total. */
    val railCounts: StateFlow<Pair<Map<LiveKey, Int>, Int>> =
        combine(ctx, hiddenCategoryIds, railItems) { c, h, items -> railCounts(c, h, items) }
            .transformLatest(RailCountsTransform(this))
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap<LiveKey, Int>() to 0)

    /**
     * Per-folder counts come from one by-category query for all sources, kept apart from
     * railCounts.
     */
    val folderCounts: StateFlow<Map<LiveKey, Int>> =
        ctx.flatMapLatest { RailCountsMappedFlow(seriesDao.observeCountsByCategory(it.sourceIds.ifEmpty { listOf(-1L) })) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * A change to the key, context, query or sort gives new Args, and with them a new pager below.
     */
    private val args: Flow<Args> = combine(_selectedKey, ctx, TrimmedStringFlow(query), sortMode, ::seriesArgs)

    /**
     * Joins the section's customizations with the hidden category ids.
     */
    private val custState: Flow<CustState> = combine(custom, hiddenCategoryIds) { c, h -> CustStateBuilder()(c, h) }

    /**
     * Args with their customization state are paired with the ordered contexts. transformLatest
     * drops the previous pager on each change, and cachedIn keeps the current PagingData in
     * viewModelScope, so the browser's recompositions and returns reuse it.
     */
    @Suppress("UNCHECKED_CAST")
    val series: Flow<PagingData<SeriesEntity>> =
        combine(combine(args, custState, ::argsWithState), orderedContexts, ::keepPair)
            .transformLatest(PagingTransform(this))
            .map { it as PagingData<SeriesEntity> }
            .cachedIn(viewModelScope)

    /**
     * Ids of the profile's favourite series, rebuilt when ctx changes.
     */
    val favoriteIds: StateFlow<Set<Long>> = ctx.transformLatest(FavoriteIdsTransform(this)::transform)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** Watched fraction of each series with an unfinished episode. */
    val seriesProgress: StateFlow<Map<Long, Float>> =
        SeriesProgressFractionFlow(ctx.transformLatest(ProgressPerSeriesTransform(this)::transform))
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Internal so poster-fetching code can add entries. The browser uses them only for series
     * whose own posterUrl is null.
     */
    internal val _cachedPosters = MutableStateFlow<Map<Long, String>>(emptyMap())
    val cachedPosters: StateFlow<Map<Long, String>> = _cachedPosters.asStateFlow()

    /**
     * Only the selection changes; the series flow reacts to it.
     */
    fun selectKey(key: LiveKey) {
        _selectedKey.value = key
    }

    fun setQuery(q: String) {
        query.value = q
    }

    /**
     * Builds the PagingSource for args through pagingSourceFactory.
     */
    fun mainPagingSourceFactory(args: Args): PagingSource<Int, SeriesEntity> = pagingSourceFactory(this, args)()

    /**
     * Chooses the DAO query by key type. alpha is true only for ALPHA sort, and the custom and
     * history queries take no sort flag. Folder queries use the profile and the folder's context
     * key instead of the source list.
     */
    fun pagingSource(key: LiveKey, ctx: Ctx, query: String, sort: SettingsRepository.SortMode): PagingSource<Int, SeriesEntity> {
        val alpha = sort == SettingsRepository.SortMode.ALPHA
        val sources = ctx.sourceIds.ifEmpty { listOf(-1L) }
        return when (key) {
            is LiveKey.Folder ->
                seriesDao.pagingByCategory(key.id, ctx.profileId, folderContextKeys.value[key.id].orEmpty(), query, alpha)
            is LiveKey.Custom -> seriesDao.pagingCustom(ctx.profileId, key.id, sources, query)
            // Favourites are read with their own order, stored under FAVORITES_ORDER_KEY.
            LiveKey.Favorites -> seriesDao.pagingFavorites(ctx.profileId, FAVORITES_ORDER_KEY, sources, query, alpha)
            LiveKey.Recent -> seriesDao.pagingHistory(ctx.profileId, sources, query)
            else -> seriesDao.pagingAll(sources, query, alpha)
        }
    }

    /** The number of series under [key]; series of hidden categories don't count in the whole. */
    fun countFlow(key: LiveKey, ctx: Ctx, hidden: Set<Long>): Flow<Int> {
        // An empty source list becomes [-1], so the DAO never gets an empty list.
        val sources = ctx.sourceIds.ifEmpty { listOf(-1L) }
        // A folder gets its own row's count, or 0 when that row is missing. All series and any
        // other key get the total minus the hidden categories. For example, 500 series with hidden
        // categories of 40 and 10 give 450.
        return when (key) {
            is LiveKey.Folder -> seriesDao.observeCountsByCategory(sources)
                .map { rows -> rows.firstOrNull { it.categoryId == key.id }?.itemCount ?: 0 }
            is LiveKey.Custom -> customCategoryDao.observeCountsByContexts(ctx.profileId, MediaType.SERIES, listOf(key.id), sources)
                .map { rows -> rows.firstOrNull()?.count ?: 0 }
            LiveKey.Favorites -> seriesDao.countFavorites(ctx.profileId, sources)
            LiveKey.Recent -> seriesDao.countHistory(ctx.profileId, sources)
            else -> combine(seriesDao.countAll(sources), seriesDao.observeCountsByCategory(sources)) { all, rows ->
                all - rows.filter { it.categoryId in hidden }.sumOf { it.itemCount }
            }
        }
    }

    // ---- The open series -----------------------------------------------------------------------

    private val _selectedSeries = MutableStateFlow<SeriesEntity?>(null)
    /**
     * null means the browser shows; any series means the detail page.
     */
    val selectedSeries: StateFlow<SeriesEntity?> = _selectedSeries.asStateFlow()

    /**
     * -1 means no season is chosen yet. It matches no episode unless one is numbered -1, so
     * seasonEpisodes is empty until openSeries or selectSeason sets a season.
     */
    private val _selectedSeason = MutableStateFlow(-1)
    val selectedSeason: StateFlow<Int> = _selectedSeason.asStateFlow()

    /**
     * Reset to null at the start of each openSeries.
     */
    private val _episodeLoad = MutableStateFlow<EpisodeLoad?>(null)
    /** The outcome of fetching the open series' episodes; null while it runs. */
    val episodeLoad: StateFlow<EpisodeLoad?> = _episodeLoad.asStateFlow()

    /**
     * Re-queried each time the open series changes, and the previous query stops.
     */
    val episodes: StateFlow<List<EpisodeEntity>> = _selectedSeries.transformLatest(SeriesEpisodesTransform(this)::transform)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Keyed by profile and series together, so switching either reloads the stored order.
     */
    @Suppress("UNCHECKED_CAST")
    val seriesOrder: StateFlow<SeriesOrder> =
        combine(ctx, _selectedSeries) { c, s -> c.profileId to s }
            .transformLatest<Pair<Long, SeriesEntity?>, Any?> { emitSeriesOrder(this, it) }
            .map { it as SeriesOrder }
            .stateIn(viewModelScope, SharingStarted.Eagerly, SeriesOrder.DEFAULT)

    /** The open series' season numbers, in the profile's order. */
    val seasons: StateFlow<List<Int>> = combine(episodes, seriesOrder) { eps, order ->
        val asc = eps.map { it.seasonNumber }.distinct().sorted()
        // For example, seasons 2, 1, 3, 1 become [1, 2, 3], or [3, 2, 1] when descending.
        if (order.seasonsDesc) asc.reversed() else asc
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The selected season's episodes, by episode number in the profile's order. */
    val seasonEpisodes: StateFlow<List<EpisodeEntity>> =
        combine(episodes, _selectedSeason, seriesOrder) { eps, season, order ->
            val asc = eps.filter { it.seasonNumber == season }.sortedWith(EpisodeNumberComparator())
            // The list is sorted ascending and then reversed, so a descending season lists its
            // highest episode first.
            if (order.episodesDesc) asc.reversed() else asc
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Saved positions of the open series' episodes, by episode id. */
    val episodeProgress: StateFlow<Map<Long, PlaybackProgressEntity>> =
        SeriesPlaybackProgressFlow(combine(ctx, _selectedSeries) { c, s -> c to s }.transformLatest(SeriesProgressTransform(this)::transform))
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Derived from episodeProgress, so it is rebuilt along with it.
     */
    val completedEpisodeIds: StateFlow<Set<Long>> = CompletedEpisodeIdsFlow(episodeProgress, this)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** Stills, air dates and plots of the selected season's episodes, by episode id. */
    val episodeMeta: StateFlow<Map<Long, MetadataCacheEntity>> =
        combine(_selectedSeries, _selectedSeason, episodes) { s, n, eps -> SeasonEpisodeMetaBuilder()(s, n, eps, 0L) }
            .transformLatest<Pair<SeriesEntity, List<EpisodeEntity>>?, Any?> {
                // A null pair goes to seasonEpisodeMetaFlow(null), and any other pair goes to
                // emitSeasonEpisodeMeta. Either is cancelled when the series, season or episodes
                // change.
                if (it == null) emitAll(seasonEpisodeMetaFlow(null, this@SeriesViewModel)) else emitSeasonEpisodeMeta(this, it)
            }
            .map { @Suppress("UNCHECKED_CAST") (it as Map<Long, MetadataCacheEntity>) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * The profile's download list becomes a map, rebuilt when ctx changes.
     */
    @Suppress("UNCHECKED_CAST")
    val episodeDownloads: StateFlow<Map<Long, DownloadEntity>> =
        SeriesDownloadsMap(ctx.transformLatest<Ctx, Any?> { emitDownloads(this, it) }.map { it as List<DownloadEntity> })
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Opens [s]: its episodes are fetched from the provider and merged (the profile's progress of
     * episodes that went is dropped), then the season to
     * continue is selected (that of the episode watched last, else the opening season).
     */
    fun openSeries(s: SeriesEntity) {
        // Set at once, so the screen switches to the detail page before any fetch.
        _selectedSeries.value = s
        // The previous series' season is cleared, so no stale episodes show while loading.
        _selectedSeason.value = -1
        // null marks the load as running.
        _episodeLoad.value = null
        viewModelScope.launch {
            // Fetching and merging finish before the local read below, so eps is the merged list.
            _episodeLoad.value = seriesRepository.loadEpisodes(s)
            val eps = seriesDao.episodesOnce(s.id)
            val pid = ctx.value.profileId
            // Progress of episodes the provider no longer lists goes with them.
            if (pid >= 0 && _episodeLoad.value == EpisodeLoad.Ready) progressDao.clearSeriesEpisodes(pid, s.id)
            // Without a profile there is no last episode, so the opening season is chosen.
            val last = if (pid < 0) null else progressDao.lastWatchedEpisodeId(pid, s.id)
            // The last-watched episode's season is used if that episode is still listed; otherwise
            // EpisodeOrder.openingSeason picks one.
            val season = eps.firstOrNull { it.id == last }?.seasonNumber
                ?: EpisodeOrder.openingSeason(eps.map { it.seasonNumber }.distinct())
            // If another series was opened or the page was closed during the load, the season is
            // not applied. A null season leaves -1.
            if (_selectedSeries.value?.id == s.id && season != null) _selectedSeason.value = season
        }
    }

    /**
     * An unknown id does nothing.
     */
    fun openSeriesById(id: Long) {
        viewModelScope.launch { seriesDao.getSeriesById(id)?.let(::openSeries) }
    }

    /**
     * Only the selection is cleared; the season and load state stay until the next open.
     */
    fun closeSeries() {
        _selectedSeries.value = null
    }

    fun selectSeason(n: Int) {
        _selectedSeason.value = n
    }

    /** Flips the season or episode order of the open series for the profile. */
    fun setSeriesOrder(order: SeriesOrder) {
        // Nothing is saved without an open series or a profile. seriesOrder is not set here, so it
        // changes only when its source reports the new row.
        val s = _selectedSeries.value ?: return
        val pid = ctx.value.profileId.takeIf { it >= 0 } ?: return
        viewModelScope.launch {
            seriesSortOrderDao.upsert(SeriesSortOrderEntity(pid, s.id, order.seasonsDesc, order.episodesDesc))
        }
    }

    fun toggleFavorite(s: SeriesEntity) {
        // Without a profile nothing happens. Otherwise a stored favourite is removed, or a new one
        // is added with the series' source id.
        val pid = ctx.value.profileId.takeIf { it >= 0 } ?: return
        viewModelScope.launch {
            if (favoriteDao.exists(pid, MediaType.SERIES, s.id)) favoriteDao.remove(pid, MediaType.SERIES, s.id)
            else favoriteDao.add(FavoriteEntity(pid, MediaType.SERIES, s.id, sourceId = s.sourceId))
        }
    }

    fun removeFromHistory(seriesId: Long) {
        // Without a profile nothing happens. The removal goes through userDataWriter.
        val pid = ctx.value.profileId.takeIf { it >= 0 } ?: return
        viewModelScope.launch { userDataWriter.removeSeriesHistory(pid, seriesId) }
    }

    fun downloadEpisode(series: SeriesEntity, episode: EpisodeEntity) {
        val pid = ctx.value.profileId
        // Without a profile nothing is queued.
        if (pid < 0) return
        viewModelScope.launch { downloadManager.enqueueEpisode(pid, series, episode) }
    }

    // ---- Playback ------------------------------------------------------------------------------

    val externalPlayerOn: StateFlow<Boolean> = settings.externalPlayerSeries
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Plain vars, read by the screen's restore effect and by the collectors.
     */
    var playingQueue: PlayingQueue? = null
    var playingEpisodeRef: PlayingEpisodeRef? = null
    /**
     * The extra buffer lets emit in playAt return without waiting for the collector until 8
     * indices are pending. seasonEnded holds one.
     */
    private val queueIndex = MutableSharedFlow<Int>(extraBufferCapacity = 8)
    private val seasonEnded = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * -1 until the first playAt.
     */
    private var playingIndex = -1

    /**
     * Each collector runs for the view model's lifetime in its own coroutine. restoreLastCategory
     * runs once.
     */
    init {
        viewModelScope.launch { queueIndex.collect(EpisodeIndexCollector(this@SeriesViewModel)) }
        viewModelScope.launch { seasonEnded.collect(NextSeasonCollector(this@SeriesViewModel)) }
        viewModelScope.launch { ownTvPlayer.isPlaying.collect(PlayingStateCollector(Ref.BooleanRef(), this@SeriesViewModel)) }
        viewModelScope.launch { _selectedKey.collect(LastCategoryCollector(this@SeriesViewModel)) }
        viewModelScope.launch { restoreLastCategory() }
    }

    /** Reselects the remembered category once the rail lists it. */
    private suspend fun restoreLastCategory() {
        // Does nothing unless remembering is on.
        if (!settings.rememberCategorySeries.first()) return
        // ifEmpty returns from the function when no category is saved.
        val saved = settings.lastSeriesCategory.first().ifEmpty { return }
        // Waits up to 10 s for the rail to list the saved key, since the rail starts as
        // defaultRail and grows when categories load. On timeout nothing is restored.
        val items = withTimeoutOrNull(10_000L) { railItems.first { list -> list.any { serialize(it.key) == saved } } } ?: return
        // A key locked in the meantime takes precedence over the restored one.
        items.firstOrNull { serialize(it.key) == saved }?.let { if (lockedKey == null) _selectedKey.value = it.key }
    }

    /**
     * Completed when flagged, or at 95% of a known duration. With durationMs 0 only the flag
     * counts. A 3_000_000 ms episode counts from about 2_850_000 ms, give or take float rounding.
     */
    fun isEpisodeCompleted(p: PlaybackProgressEntity): Boolean =
        p.completed || (p.durationMs > 0 && p.positionMs >= (p.durationMs * 0.95f).toLong())

    /** Plays one episode of a series from [startMs]; false when either is unknown. */
    suspend fun playEpisode(seriesId: Long, episodeId: Long, startMs: Long): Boolean {
        // Both rows are looked up fresh, so a stale id returns false and plays nothing.
        val show = seriesDao.getSeriesById(seriesId) ?: return false
        val ep = seriesDao.getEpisodeById(episodeId) ?: return false
        startEpisode(show, ep, startMs)
        return true
    }

    /** Continue-watching from home: opens the series on the episode's season and plays it. */
    suspend fun playFromHomeAsync(seriesId: Long, episodeId: Long, resumeMs: Long): Boolean {
        val show = seriesDao.getSeriesById(seriesId) ?: return false
        val ep = seriesDao.getEpisodeById(episodeId) ?: return false
        // Series and season are set directly instead of through openSeries, so no episode fetch or
        // season choice runs.
        _selectedSeries.value = show
        _selectedSeason.value = ep.seasonNumber
        startEpisode(show, ep, resumeMs)
        return true
    }

    /** Plays [ep] with the rest of its season queued after it. */
    suspend fun startEpisode(show: SeriesEntity, ep: EpisodeEntity, startMs: Long) {
        val pid = ctx.value.profileId
        // The queue is this season only, in ascending episode number, whatever the profile's
        // display order.
        val season = seriesDao.episodesOnce(show.id).filter { it.seasonNumber == ep.seasonNumber }
            .sortedWith(EpisodeNumberComparator())
        // History is recorded only with a profile, before playback starts.
        if (pid >= 0) historyDao.record(WatchHistoryEntity(pid, MediaType.SERIES, show.id))
        // parentTmdbId is left null here.
        playingQueue = PlayingQueue(season, pid, show, null)
        // An episode missing from the fresh list gives index -1, which is clamped to 0, so the
        // season's first episode plays.
        playAt(season.indexOfFirst { it.id == ep.id }.coerceAtLeast(0), startMs)
    }

    private suspend fun playAt(index: Int, startMs: Long) {
        // The outgoing episode's position is saved first, while the player still holds its meta
        // and position.
        saveEpisodeProgressNow()
        val queue = playingQueue ?: return
        // An index past the end plays nothing.
        val ep = queue.episodes.getOrNull(index) ?: return
        val source = sourceDao.getById(queue.show.sourceId)
        // The stream URL comes from EpisodeStreamLookup when the source row exists. It falls back
        // to the episode's stored URL when the row is missing or the lookup gives null.
        val url = source?.let { EpisodeStreamLookup(this, it, ep).resolveStreamUrl() } ?: ep.streamUrl
        // playingIndex and the queueIndex event are set before the player branch, so external
        // launches emit too.
        playingIndex = index
        queueIndex.emit(index)
        // The external player gets only the URL and the series name. No end handler or next-up is
        // set for it.
        if (externalPlayerOn.value) {
            externalPlayerLauncher.launch(url, queue.show.name)
            return
        }
        val meta = MediaMeta(
            title = queue.show.name,
            subtitle = ep.title,
            logoUrl = queue.show.posterUrl,
            pinKey = enginePinKey(queue.show.sourceId, "EPISODE", ep.remoteId),
        )
        // What follows, for the next-up card and the natural end: the season's next episode, else the next season's first.
        val following = queue.episodes.getOrNull(index + 1) ?: firstOfNextSeason(queue.show.id, ep.seasonNumber)
        // The next queued episode plays from 0; after the season's last episode, seasonEnded is
        // emitted instead.
        val playFollowing: () -> Unit = { viewModelScope.launch { if (index + 1 < queue.episodes.size) playAt(index + 1, 0L) else seasonEnded.emit(Unit) } }
        // The episode's headers take precedence over the series' headers.
        ownTvPlayer.load(PlaylistItem(url, meta, null, ep.httpHeaders ?: queue.show.httpHeaders, ep.drmConfig, ep.manifestType), startMs)
        // The end handler runs on viewModelScope and saves the finished episode as completed.
        ownTvPlayer.setOnItemEnd { viewModelScope.launch { onEpisodeEnded() } }
        // With nothing following, no next action is passed.
        ownTvPlayer.setNext(following?.title, playFollowing.takeIf { following != null })
    }

    /** The episode played to its end: it is saved as watched (the player then starts what follows). */
    private suspend fun onEpisodeEnded() {
        // Nothing happens without a queue.
        playingQueue ?: return
        // The row is saved with position 0, the player's duration and completed set to true.
        // Without a ref nothing is saved.
        playingEpisodeRef?.let { ref ->
            progressDao.save(
                PlaybackProgressEntity(ref.pid, MediaType.EPISODE, ref.ep.id, ref.ep.seriesId, 0L, ownTvPlayer.duration.value, completed = true, viewedAtMs = System.currentTimeMillis()),
            )
        }
        // Cleared so that a later saveEpisodeProgressNow returns early and can't overwrite the
        // completed row.
        playingEpisodeRef = null
    }

    /** After a season's last episode: the first episode of the next season, if there is one. */
    fun continueToNextSeason() {
        // The last queued episode's season is used, so the result is the same from any point in
        // the queue.
        val queue = playingQueue ?: return
        val current = queue.episodes.lastOrNull()?.seasonNumber ?: return
        viewModelScope.launch {
            // Nothing happens when no later season exists.
            val first = firstOfNextSeason(queue.show.id, current) ?: return@launch
            // The page moves to the new season only if that series is still open.
            if (_selectedSeries.value?.id == queue.show.id) _selectedSeason.value = first.seasonNumber
            // startEpisode rebuilds the queue for the new season.
            startEpisode(queue.show, first, 0L)
        }
    }

    /** The first episode of the season after [season] of series [showId], if there is one. */
    private suspend fun firstOfNextSeason(showId: Long, season: Int): EpisodeEntity? {
        // The episode list is read fresh from the database on each call.
        val all = seriesDao.episodesOnce(showId)
        // The next season is the lowest number above season. For example, with seasons 1, 2 and 5,
        // season 2 gives 5, and the last season gives null.
        val next = all.map { it.seasonNumber }.filter { it > season }.minOrNull() ?: return null
        // first() has a match, because next was taken from this same list.
        return all.filter { it.seasonNumber == next }.sortedWith(EpisodeNumberComparator()).first()
    }

    /** Saves the playing episode's position now (on stop, pause, or before the next item). */
    fun saveEpisodeProgressNow() {
        // Nothing is saved when no episode is playing.
        val ref = playingEpisodeRef ?: return
        // Skipped without a profile, or when the player holds another item, whose pinKey then
        // differs.
        if (ref.pid < 0 || ownTvPlayer.currentMeta.value.pinKey != ref.pinKey) return
        val pos = ownTvPlayer.position.value
        val dur = ownTvPlayer.duration.value
        // A zero position is not saved, so an item that hasn't started keeps its old row.
        if (pos <= 0L) return
        val row = PlaybackProgressEntity(ref.pid, MediaType.EPISODE, ref.ep.id, ref.ep.seriesId, pos, dur, viewedAtMs = System.currentTimeMillis())
        // Position and duration are read now but written in a coroutine, and the 95% rule decides
        // completed.
        viewModelScope.launch { progressDao.save(row.copy(completed = isEpisodeCompleted(row))) }
    }
}

/**
 * Returns the lambda that the rail's combine calls, with ctx captured for RailItemsBuilder.
 */
internal fun railItemsCombiner(ctx: SeriesViewModel.Ctx): suspend (List<CategoryEntity>, SectionCustomizations, SettingsRepository.SortMode, ProfileEntity?) -> List<LiveRailItem> =
    { cats, cust, sort, profile -> RailItemsBuilder(ctx)(cats, cust, sort, profile) }

/**
 * Returns the lambda that resolves hidden category ids through HiddenCategoryIdsResolver.
 */
internal fun hiddenCategoryIdsCombiner(): suspend (List<CategoryEntity>, SectionCustomizations, ProfileEntity?) -> Set<Long> =
    { cats, cust, profile -> HiddenCategoryIdsResolver()(cats, cust, profile) }

/**
 * Wraps the stored sort-order flow in SeriesOrderMapFlow.
 */
internal fun Flow<SeriesSortOrderEntity?>.mapSeriesOrder(): Flow<SeriesViewModel.SeriesOrder> = SeriesOrderMapFlow(this)

/**
 * Wraps the context-key list flow in OrderedContextsFlow.
 */
internal fun Flow<List<String>>.mapOrderedContexts(): Flow<Set<String>> = OrderedContextsFlow(this)

/**
 * Wraps the custom category counts with the section's customizations in MoveTargetsFlow.
 */
internal fun Flow<List<CustomCategoryCount>>.mapMoveTargets(cust: SectionCustomizations) = MoveTargetsFlow(this, cust)

package tv.own.owntv.features.movies

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.cachedIn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import tv.own.owntv.core.backup.UserDataWriter
import tv.own.owntv.core.customize.CategoryMove
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizedCategory
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ContentOrderDao
import tv.own.owntv.core.database.dao.CustomCategoryDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ContentOrderEntity
import tv.own.owntv.core.database.entity.CustomCategoryMemberEntity
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.download.DownloadManager
import tv.own.owntv.core.launcher.LauncherIntegrationRepository
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.serialize
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.player.ExternalPlayerLauncher
import tv.own.owntv.core.player.enginePinKey
import tv.own.owntv.core.repository.activeProfileSources
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.stalker.StreamUrlResolver
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.core.sync.CatalogPriority
import tv.own.owntv.features.customize.MoveTarget
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.features.search.Reveal
import tv.own.owntv.features.search.positionOf
import tv.own.owntv.player.MediaMeta
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlaylistItem

/**
 * The movies section: a rail of categories (the defaults, the profile's custom categories and the
 * provider's folders, as customised), the paged movies of the selected one, playback with resume,
 * favourites, history, metadata and downloads. Its flows and collectors are the pieces beside this
 * file; `ctx` (the active profile and its movie sources) drives all of them.
 */
class MovieViewModel(
    val movieDao: MovieDao,
    @Suppress("unused") private val catalogPriority: CatalogPriority,
    val categoryDao: CategoryDao,
    val favoriteDao: FavoriteDao,
    private val historyDao: HistoryDao,
    private val userDataWriter: UserDataWriter,
    val progressDao: ProgressDao,
    val profileDao: ProfileDao,
    private val sourceDao: SourceDao,
    settingsRepository: SettingsRepository,
    customizationStore: CustomizationStore,
    private val ownTvPlayer: OwnTVPlayer,
    val downloadManager: DownloadManager,
    private val launcherIntegrationRepository: LauncherIntegrationRepository,
    val contentOrderDao: ContentOrderDao,
    val customCategoryDao: CustomCategoryDao,
    metadataRepository: MetadataRepository,
    private val externalPlayerLauncher: ExternalPlayerLauncher,
    val streamUrlResolver: StreamUrlResolver,
    private val subtitleController: SubtitleController,
) : ViewModel() {
    val settings = settingsRepository
    val customize = customizationStore
    val metadata = metadataRepository

    /** The active profile and its movie sources; a negative profile id means none yet. */
    data class Ctx(val profileId: Long, val sourceIds: List<Long>, val sourceNameById: Map<Long, String>)

    /** What the movie list pages: a rail key in a context, with the search text and the sort. */
    data class Args(val key: LiveKey, val ctx: Ctx, val query: String, val sort: SettingsRepository.SortMode) {
        val containsQuery: String get() = query
    }

    /** The customizations and the ids of the hidden categories, applied to each page. */
    data class CustState(val cust: SectionCustomizations, val hiddenCats: Set<Long>)

    /** The cached metadata of the selected movie. */
    data class MovieMeta(val movie: MovieEntity, val cache: MetadataCacheEntity?)

    /** What the metadata name dialog opens with. */
    data class TmdbNamePrefill(val title: String, val year: Int?)

    /** A movie being slid along its category's own order ([movies], the moved one at [activeIndex]). */
    data class MovieMoveState(val key: LiveKey, val contextKey: String, val movies: List<MovieEntity>, val activeIndex: Int)

    private val noCtx = Ctx(-1L, emptyList(), emptyMap())
    private val active = activeProfileSources(settings, sourceDao)
    val ctx: StateFlow<Ctx> = ActiveSourcesCtxFlow(active).stateIn(viewModelScope, SharingStarted.Eagerly, noCtx)

    val sortMode: StateFlow<SettingsRepository.SortMode> =
        settings.sortMovies.stateIn(viewModelScope, SharingStarted.Eagerly, SettingsRepository.SortMode.PLAYLIST)
    val viewMode: StateFlow<SettingsRepository.VodViewMode> =
        settings.vodViewMode.stateIn(viewModelScope, SharingStarted.Eagerly, SettingsRepository.VodViewMode.GRID)
    val resumeMode: StateFlow<SettingsRepository.ResumeMode> =
        settings.resumeMode.stateIn(viewModelScope, SharingStarted.Eagerly, SettingsRepository.ResumeMode.ASK)
    val externalPlayerOn: StateFlow<Boolean> =
        settings.externalPlayerMovies.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val custom: StateFlow<SectionCustomizations> =
        ctx.latest<Ctx, SectionCustomizations> { emitCustomizations(this@MovieViewModel, it) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, SectionCustomizations())
    private val hiddenCats: Flow<Set<Long>> = ctx.latest { emitHiddenCategoryIds(this@MovieViewModel, it) }
    private val custState: Flow<CustState> = combine(custom, hiddenCats, MovieViewModelCustResolver()::invoke)

    val railItems: StateFlow<List<LiveRailItem>> =
        ctx.latest<Ctx, List<LiveRailItem>> { emitRailItems(this@MovieViewModel, it) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, defaultRail)
    val folderContextKeys: StateFlow<Map<Long, String>> =
        ctx.transformLatest { specialCategoryFlatMap(it, this@MovieViewModel) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())
    val favoriteIds: StateFlow<Set<Long>> =
        ctx.transformLatest { specialFavoriteFlatMap(it, this@MovieViewModel) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val movieProgress: StateFlow<Map<Long, PlaybackProgressEntity>> =
        PlaybackProgressByItemFlow(ctx.transformLatest { specialProgressFlatMap(it, this@MovieViewModel) })
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())
    val downloadStates =
        MoviesDownloadMapFlow(ctx.latest { emitDownloadsForContext(this@MovieViewModel, it) })
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())
    val playlistMarks = PlaylistMarksFlow(active).stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** While set, the rail stays on this key and category changes are not remembered. */
    var lockedKey: LiveKey? = null

    val selectedKey = MutableStateFlow<LiveKey>(LiveKey.All)
    private val search = MutableStateFlow("")
    val searchQuery: StateFlow<String> = search
    val categoryQuery = MutableStateFlow("")

    private val args: Flow<Args> = combine(
        selectedKey, ctx, TrimmedStringFlow(search), sortMode, flowOf(0),
    ) { key, c, q, sort, i -> ArgsFactory()(key, c, q, sort, i) }

    /** The movies of the selected rail key, hidden ones left out and renamed ones renamed. */
    val movies: Flow<PagingData<MovieEntity>> =
        combine(
            combine(args, custState, ArgsWithCustState()::invoke),
            ctx.latest<Ctx, Set<String>> { emitContentOrderKeys(this@MovieViewModel, it) },
            ArgsStatePassthrough()::invoke,
        ).flatMapLatest { pair ->
            val pages = pair.latestOf<Pair<Args, CustState>, PagingData<MovieEntity>> { emitMovies(this@MovieViewModel, it) }
            MovieCustomizeFlow(pages, pair.second, pair.first, this@MovieViewModel)
        }.cachedIn(viewModelScope)

    /** Per rail key: the folder counts, and one throttled count per other key. */
    val railCounts: StateFlow<Map<LiveKey, Int>> =
        combine(ctx, hiddenCats, railItems) { c, hidden, items -> RailCountsTransform()(c, hidden, items) }
            .transformLatest { RailCountsLatestTransform(this@MovieViewModel)(this, it) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** The count of the selected key. */
    val count: StateFlow<Int> =
        combine(selectedKey, ctx, hiddenCats) { k, c, h -> MovieViewModelCountTriple()(k, c, h) }
            .transformLatest { CountsLatestTransform(this@MovieViewModel)(this, it) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    val selectedMovie = MutableStateFlow<MovieEntity?>(null)
    private val metaTick = MutableStateFlow(0L)
    val selectedMovieMeta: StateFlow<MovieMeta?> =
        combine(selectedMovie, metaTick, ::selectedMovieMeta).flatMapLatest { (m, _) ->
            if (m == null) flowOf(null) else metadata.observeMovie(m).map { MovieMeta(m, it) }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val selectedProgress: StateFlow<PlaybackProgressEntity?> =
        combine(selectedMovie, ctx, ::selectedProgress)
            .transformLatest { specialEntityProgressFlatMap(it, this@MovieViewModel) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    @Suppress("PropertyName")
    internal val _cachedPosters = MutableStateFlow<Map<Long, String>>(emptyMap())
    val cachedPosters: StateFlow<Map<Long, String>> = _cachedPosters

    private val _reveal = MutableStateFlow<Reveal?>(null)
    internal val reveal: StateFlow<Reveal?> = _reveal

    /** The movie on the player, with the profile it plays for. */
    private var playing: Pair<MovieEntity, Long>? = null

    init {
        viewModelScope.launch {
            // The remembered category is taken back once the rail holds it (or not after 10 s).
            val saved = settings.lastMoviesCategory.first()
            if (saved.isNotBlank() && settings.rememberCategoryMovies.first()) {
                withTimeoutOrNull(10_000L) { railItems.first { list -> list.any { serialize(it.key) == saved } } }
                    ?.firstOrNull { serialize(it.key) == saved }
                    ?.let { selectCategory(it.key) }
            }
            selectedKey.collect(MovieViewModelCategorySaver(this@MovieViewModel))
        }
        viewModelScope.launch { ownTvPlayer.isPlaying.collect(MovieViewModelPlaybackCollector(Ref.BooleanRef(), this@MovieViewModel)) }
    }

    // ---- browsing ----

    fun selectCategory(key: LiveKey) {
        if (lockedKey == null) selectedKey.value = key
    }

    fun setCategoryQuery(q: String) {
        categoryQuery.value = q
    }

    fun onSearchChanged(q: String) {
        search.value = q
    }

    fun toggleViewMode() {
        val next = if (viewMode.value == SettingsRepository.VodViewMode.LIST) {
            SettingsRepository.VodViewMode.GRID
        } else {
            SettingsRepository.VodViewMode.LIST
        }
        viewModelScope.launch { settings.setVodViewMode(next) }
    }

    fun onMovieFocused(m: MovieEntity) {
        selectedMovie.value = m
    }

    /** Adds posters from the metadata cache for the movies that have none. */
    fun fetchPosters(movies: List<MovieEntity>) {
        viewModelScope.launch { MovieViewModelPosterFetcher(this, this@MovieViewModel)(movies.filter { it.posterUrl.isNullOrBlank() }) }
    }

    /** The content_order key of a provider folder. */
    fun folderKey(id: Long): String = folderContextKeys.value[id] ?: ""

    fun pagingSource(key: LiveKey, ctx: Ctx, query: String, sort: SettingsRepository.SortMode): PagingSource<Int, MovieEntity> {
        val ids = ctx.sourceIds.ifEmpty { listOf(-1L) }
        val alpha = sort == SettingsRepository.SortMode.ALPHA
        return when (key) {
            is LiveKey.Folder -> movieDao.pagingByCategory(key.id, ctx.profileId, folderKey(key.id), query, alpha)
            is LiveKey.Custom -> movieDao.pagingCustom(ctx.profileId, key.id, ids, query)
            LiveKey.Favorites -> movieDao.pagingFavorites(ctx.profileId, FAVORITES_ORDER_KEY, ids, query, alpha)
            LiveKey.Recent -> movieDao.pagingHistory(ctx.profileId, ids, query)
            else -> movieDao.pagingAll(ids, query, alpha)
        }
    }

    /** How many movies a rail key holds; folders are counted all at once in [railCounts]. */
    fun countFlow(key: LiveKey, ctx: Ctx, favs: Set<Long>): Flow<Int> {
        val ids = ctx.sourceIds.ifEmpty { listOf(-1L) }
        return when (key) {
            LiveKey.Favorites -> movieDao.countFavorites(ctx.profileId, ids)
            LiveKey.Recent -> movieDao.countHistory(ctx.profileId, ids)
            is LiveKey.Custom -> customCategoryDao.observeCountsByContexts(ctx.profileId, MediaType.MOVIE, listOf(key.id), ids)
                .map { rows -> rows.sumOf { it.count } }
            is LiveKey.Folder -> movieDao.observeCountsByCategory(ids)
                .map { rows -> rows.firstOrNull { it.categoryId == key.id }?.itemCount ?: 0 }
            else -> movieDao.countAll(ids)
        }
    }

    /** Opens the movie's folder, once the rail holds it, with the movie at its place. */
    fun revealMovie(movie: MovieEntity) {
        val categoryId = movie.categoryId ?: return
        viewModelScope.launch {
            val c = ctx.first { revealMovieProfileCheck(it) }
            val folder = LiveKey.Folder(categoryId)
            revealMovieInRail(this@MovieViewModel, folder)
            selectedKey.value = folder
            selectedMovie.value = movie
            val position = positionOf(pagingSource(folder, c, "", sortMode.value), movie.id, { it.id }) ?: 0
            _reveal.value = Reveal(folder, movie.id, position)
        }
    }

    /** [r] has been shown, so the next visit to Movies opens as usual (unless a newer reveal came). */
    internal fun revealShown(r: Reveal) {
        _reveal.compareAndSet(r, null)
    }

    // ---- playback ----

    suspend fun movieById(id: Long): MovieEntity? = movieDao.getById(id)

    fun isMovieCompleted(p: PlaybackProgressEntity): Boolean =
        p.completed || (p.durationMs > 0 && p.positionMs >= p.durationMs * COMPLETED_FRACTION)

    /** Where a part-way movie resumes, or null when it has no progress or was watched to the end. */
    suspend fun resumePositionOf(movie: MovieEntity): Long? {
        val pid = ctx.value.profileId
        if (pid < 0) return null
        val p = progressDao.get(pid, MediaType.MOVIE, movie.id) ?: return null
        return p.positionMs.takeIf { it > 0 && !isMovieCompleted(p) }
    }

    /** Plays [movie] from [startMs], in the external player when that is set. */
    fun play(movie: MovieEntity, startMs: Long = 0L) {
        viewModelScope.launch {
            if (externalPlayerOn.value) playExternalNow(movie) else playMovie(movie, startMs)
        }
    }

    fun playExternal(movie: MovieEntity) {
        viewModelScope.launch { playExternalNow(movie) }
    }

    /** Loads [movie] into the player at [pos] and records it in the history. */
    suspend fun playMovie(movie: MovieEntity, pos: Long) {
        val pid = ctx.value.profileId
        val source = sourceDao.getById(movie.sourceId)
        // Stalker links expire, so they are resolved when loading and again on each reconnect.
        val fresh = if (source?.type == SourceType.STALKER) {
            StalkerReconnectUrlProvider(viewModelScope, this, source, movie)
        } else {
            null
        }
        playing = movie to pid
        subtitleController.setMovie(pid, movie)
        ownTvPlayer.load(
            PlaylistItem(
                url = movie.streamUrl,
                meta = MediaMeta(
                    title = movie.name,
                    logoUrl = movie.posterUrl,
                    pinKey = enginePinKey(movie.sourceId, "MOVIE", movie.remoteId),
                ),
                resolveUrl = fresh?.let { p -> { p.freshUrl() ?: movie.streamUrl } },
                httpHeaders = movie.httpHeaders,
                drmConfig = movie.drmConfig,
                manifestType = movie.manifestType,
            ),
            startPositionMs = pos,
        )
        if (pid >= 0) {
            runCatching { historyDao.record(WatchHistoryEntity(profileId = pid, mediaType = MediaType.MOVIE, contentId = movie.id)) }
                .onFailure { Log.w("OwnTVHome", "movie history record failed movieId=${movie.id}", it) }
        }
    }

    /** Plays the movie with [movieId]; false when it no longer exists. */
    suspend fun playByIdAsync(movieId: Long, resumeMs: Long = 0L): Boolean {
        val movie = movieById(movieId) ?: return false
        if (externalPlayerOn.value) playExternalNow(movie) else playMovie(movie, resumeMs)
        return true
    }

    private suspend fun playExternalNow(movie: MovieEntity) {
        val source = sourceDao.getById(movie.sourceId)
        val url = if (source?.type == SourceType.STALKER) {
            StalkerReconnectUrlProvider(viewModelScope, this, source, movie).freshUrl() ?: return
        } else {
            movie.streamUrl
        }
        externalPlayerLauncher.launch(url, movie.name)
    }

    /** Stores where the playing movie stands; called when playback stops. */
    fun saveProgressNow() {
        val (movie, pid) = playing ?: return
        val pos = ownTvPlayer.position.value
        val dur = ownTvPlayer.duration.value
        if (pid < 0 || pos <= 0 || dur <= 0) return
        val row = PlaybackProgressEntity(pid, MediaType.MOVIE, movie.id, positionMs = pos, durationMs = dur)
        viewModelScope.launch {
            progressDao.save(row.copy(completed = isMovieCompleted(row)))
            // The home screen's continue-watching row follows the saved progress.
            runCatching { launcherIntegrationRepository.refreshProfile(pid, force = false) }
        }
    }

    // ---- favourites, history, downloads ----

    fun toggleFavorite(movie: MovieEntity) {
        val pid = ctx.value.profileId
        if (pid < 0) return
        viewModelScope.launch {
            if (favoriteDao.exists(pid, MediaType.MOVIE, movie.id)) {
                favoriteDao.remove(pid, MediaType.MOVIE, movie.id)
            } else {
                favoriteDao.add(FavoriteEntity(pid, MediaType.MOVIE, movie.id, sourceId = movie.sourceId))
            }
        }
    }

    /** Drops the movie from the history, with its saved progress. */
    fun removeFromHistory(id: Long) {
        val pid = ctx.value.profileId
        if (pid < 0) return
        viewModelScope.launch {
            userDataWriter.removeHistory(pid, MediaType.MOVIE, id)
            userDataWriter.clearProgress(pid, MediaType.MOVIE, id)
        }
    }

    fun download(movie: MovieEntity) {
        val pid = ctx.value.profileId
        if (pid < 0) return
        viewModelScope.launch { downloadManager.enqueueMovie(pid, movie) }
    }

    // ---- customizing the rail and the order ----

    private val _moveState = MutableStateFlow<MovieMoveState?>(null)
    val moveState: StateFlow<MovieMoveState?> = _moveState
    private val _categoryMove = MutableStateFlow<CategoryMove?>(null)
    val categoryMove: StateFlow<CategoryMove?> = _categoryMove

    /** The custom categories a movie can be moved into, with their counts. */
    val moveTargets: StateFlow<List<MoveTarget>> =
        combine(ctx, custom, ::ctxWithCustomizations).latest<Pair<Ctx, SectionCustomizations>, List<MoveTarget>> { emitMoveTargets(this@MovieViewModel, it) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The key that a rail row's customizations and order are stored under; null for the fixed rows. */
    private fun contextKeyOf(key: LiveKey): String? = when (key) {
        is LiveKey.Folder -> folderKey(key.id).ifEmpty { null }
        is LiveKey.Custom -> key.id
        LiveKey.Favorites -> FAVORITES_ORDER_KEY
        else -> null
    }

    /** Starts sliding [movie] within the order of the rail row [key]. */
    fun enterMoveMode(movie: MovieEntity, key: LiveKey) {
        val c = ctx.value
        val contextKey = contextKeyOf(key) ?: return
        if (c.profileId < 0 || key == LiveKey.Favorites) return
        viewModelScope.launch {
            val movies = if (key is LiveKey.Folder) {
                movieDao.snapshotByCategoryManual(key.id, c.profileId, contextKey, Int.MAX_VALUE)
            } else {
                customCategoryDao.snapshotMovies(c.profileId, contextKey, c.sourceIds.ifEmpty { listOf(-1L) }, Int.MAX_VALUE)
            }
            val index = movies.indexOfFirst { it.id == movie.id }
            if (index >= 0) _moveState.value = MovieMoveState(key, contextKey, movies, index)
        }
    }

    fun moveMovie(from: Int, to: Int) {
        val state = _moveState.value ?: return
        val list = state.movies.toMutableList().apply { add(to, removeAt(from)) }
        _moveState.value = state.copy(movies = list, activeIndex = to)
    }

    /** Stores the slid order as the row's own order (a custom category's as its members' places). */
    fun commitMove() {
        val state = _moveState.value ?: return
        _moveState.value = null
        val pid = ctx.value.profileId
        viewModelScope.launch {
            if (state.key is LiveKey.Custom) {
                customCategoryDao.upsertMembers(
                    state.movies.mapIndexed { i, m -> CustomCategoryMemberEntity(profileId = pid, mediaType = MediaType.MOVIE, contextKey = state.contextKey, itemId = m.id, position = i) },
                )
            } else contentOrderDao.replaceContext(
                pid, MediaType.MOVIE, state.contextKey,
                state.movies.mapIndexed { i, m -> ContentOrderEntity(pid, MediaType.MOVIE, state.contextKey, m.id, i) },
            )
        }
    }

    fun cancelMove() {
        _moveState.value = null
        _categoryMove.value = null
    }

    /**
     * Puts the movie [id] (customization key [itemKey]) into the custom category [targetId]; unless
     * [keep], it leaves [originKey] (a custom category's membership, or a folder by a moved-from mark).
     */
    fun moveToCategory(itemKey: String, id: Long, originKey: String?, targetId: String, keep: Boolean) {
        val pid = ctx.value.profileId
        if (pid < 0) return
        viewModelScope.launch {
            val position = customCategoryDao.stableItemKeys(pid, targetId).size
            customCategoryDao.upsertMembers(listOf(CustomCategoryMemberEntity(profileId = pid, mediaType = MediaType.MOVIE, contextKey = targetId, itemId = id, position = position)))
            if (keep || originKey == null || originKey == FAVORITES_ORDER_KEY) return@launch
            if (custom.value.customCategories.any { it.id == originKey }) {
                customCategoryDao.removeMembers(pid, originKey, MediaType.MOVIE, listOf(id))
            } else {
                customize.setMovedFrom(pid, MediaType.MOVIE, itemKey, originKey)
            }
        }
    }

    fun hideCategory(key: LiveKey) {
        val pid = ctx.value.profileId
        val contextKey = contextKeyOf(key) ?: return
        if (pid < 0) return
        viewModelScope.launch { customize.setCategoryHidden(pid, MediaType.MOVIE, contextKey, true) }
    }

    /** Gives the row [key] back as the provider has it: shown, named and filled as given. */
    fun restoreCategory(key: LiveKey) {
        val pid = ctx.value.profileId
        val contextKey = contextKeyOf(key) ?: return
        if (pid < 0) return
        viewModelScope.launch {
            val items = MovieViewModelCategoryRestorePlan(key, this@MovieViewModel, pid, contextKey)()
            customize.restoreCategory(pid, MediaType.MOVIE, contextKey, items)
        }
    }

    /** Starts sliding the rail row [key] among the custom categories and folders. */
    fun enterCategoryMoveMode(key: LiveKey) {
        val rows = railItems.value.mapNotNull { item ->
            contextKeyOf(item.key)?.takeIf { item.key !is LiveKey.Favorites }?.let { CustomizedCategory(it, item.label) }
        }
        _categoryMove.value = contextKeyOf(key)?.let { CategoryMove.begin(rows, it) }
    }

    fun moveCategory(from: Int, to: Int) {
        val move = _categoryMove.value ?: return
        val rows = move.rows.toMutableList().apply { add(to, removeAt(from)) }
        _categoryMove.value = move.copy(rows = rows, activeIndex = to)
    }

    /** Stores the slid rail order. */
    fun commitCategoryMove() {
        val move = _categoryMove.value ?: return
        _categoryMove.value = null
        val pid = ctx.value.profileId
        if (pid < 0) return
        viewModelScope.launch { customize.setCategoryOrder(pid, MediaType.MOVIE, move.keys) }
    }

    // ---- metadata ----

    fun refetchMovieMeta(movie: MovieEntity) {
        viewModelScope.launch {
            metadata.refetchMovie(movie)
            metaTick.value++
        }
    }

    fun setMovieTmdbName(movie: MovieEntity, title: String, year: Int?) {
        viewModelScope.launch {
            metadata.setMovieName(movie, title, year)
            metaTick.value++
        }
    }

    fun clearMovieTmdbName(movie: MovieEntity) {
        viewModelScope.launch {
            metadata.clearMovieName(movie)
            metaTick.value++
        }
    }

    /** The name dialog's start: the title as the provider's name parses, and its year. */
    fun tmdbNamePrefill(movie: MovieEntity): TmdbNamePrefill =
        TmdbNamePrefill(movie.canonicalTitle.ifBlank { movie.name }, movie.parsedYear ?: movie.year)

    /** Runs a piece that emits into an untyped collector, as a flow of its real type. */
    @Suppress("UNCHECKED_CAST")
    private fun <T, R> Flow<T>.latest(block: suspend FlowCollector<Any?>.(T) -> Unit): Flow<R> =
        transformLatest<T, Any?> { block(it) } as Flow<R>

    @Suppress("UNCHECKED_CAST")
    private fun <T, R> T.latestOf(block: suspend FlowCollector<Any?>.(T) -> Unit): Flow<R> =
        flow<Any?> { block(this@latestOf) } as Flow<R>

    companion object {
        /** The content_order key that the favourites' own order is stored under. */
        const val FAVORITES_ORDER_KEY = "__fav__"

        /** Watched this far, a movie counts as seen and starts from the beginning again. */
        const val COMPLETED_FRACTION = 0.95

        /** The rail's fixed head, before the custom categories and folders. */
        val defaultRail: List<LiveRailItem> = listOf(
            LiveRailItem(key = LiveKey.All, label = "All movies"),
            LiveRailItem(key = LiveKey.Favorites, label = "Favourites"),
            LiveRailItem(key = LiveKey.Recent, label = "History"),
        )
    }
}

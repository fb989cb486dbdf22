package tv.own.owntv.features.live

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.cachedIn
import androidx.paging.filter
import androidx.paging.map
import java.util.TimeZone
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.CategoryItemCount
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.ContentOrderDao
import tv.own.owntv.core.database.dao.CustomCategoryDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.launcher.LauncherIntegrationRepository
import tv.own.owntv.core.live.EpgNowNext
import tv.own.owntv.core.live.LiveArchiveUrls
import tv.own.owntv.core.live.LiveEpgReader
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.catchupProgrammes
import tv.own.owntv.core.live.liveCountFlow
import tv.own.owntv.core.live.nowNextAt
import tv.own.owntv.core.live.nowProgrammesFor
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.parser.XtEpgEntry
import tv.own.owntv.core.parser.XtreamClient
import tv.own.owntv.core.recording.RecordingManager
import tv.own.owntv.core.player.EnginePreference
import tv.own.owntv.core.player.catchupPinKey
import tv.own.owntv.core.player.enginePinKey
import tv.own.owntv.core.repository.ActiveProfileSources
import tv.own.owntv.core.repository.activeProfileSources
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.stalker.StreamUrlResolver
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.player.ChannelRecall
import tv.own.owntv.player.DirectTuneChannelInfo
import tv.own.owntv.player.DirectTuneResult
import tv.own.owntv.player.LivePreviewEngine
import tv.own.owntv.player.LiveTuneController
import tv.own.owntv.player.MediaMeta
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.ZapTiming

/**
 * The live TV section: the category rail with its counts, the paged channel list of the chosen
 * row (customised: hidden, renamed and moved channels), the preview in the tile, and the main
 * player's live session (tune, zap, recall, tune by number, catch-up and timeshift).
 */
@OptIn(ExperimentalCoroutinesApi::class)
class LiveViewModel(
    val channelDao: ChannelDao,
    val categoryDao: CategoryDao,
    val customCategoryDao: CustomCategoryDao,
    val favoriteDao: FavoriteDao,
    val historyDao: HistoryDao,
    val contentOrderDao: ContentOrderDao,
    val profileDao: ProfileDao,
    val sourceDao: SourceDao,
    val settings: SettingsRepository,
    val customize: CustomizationStore,
    val launcherIntegrationRepository: LauncherIntegrationRepository,
    val streamUrlResolver: StreamUrlResolver,
    xtreamClient: XtreamClient,
    val previewEngine: LivePreviewEngine,
    private val player: OwnTVPlayer,
    private val tuneController: LiveTuneController,
    private val liveEpgReader: LiveEpgReader,
    recordings: RecordingManager,
) : ViewModel() {
    /** The active profile and its live playlists; [sourceNames] only names the live ones. */
    data class Ctx(val profileId: Long, val sourceIds: List<Long>, val sourceNames: Map<Long, String>)

    /** Everything one channel page query depends on. */
    data class Args(
        val key: LiveKey,
        val ctx: Ctx,
        val query: String,
        val sort: SettingsRepository.SortMode,
        val cs: CustState,
    )

    /** The profile's customizations with the category ids they (and Kids Mode) hide. */
    data class CustState(val cust: SectionCustomizations, val hiddenCats: Set<Long>)

    private val archiveUrls = LiveArchiveUrls(sourceDao, xtreamClient, streamUrlResolver, settings)
    private val recall = ChannelRecall()

    /** Sources of the current ctx by id, rebuilt with every ctx. */
    var sourceById: Map<Long, SourceEntity> = emptyMap()

    val ctx: StateFlow<Ctx> = ActiveSourcesCtxFlow(activeProfileSources(settings, sourceDao), this)
        .stateIn(viewModelScope, SharingStarted.Eagerly, Ctx(-1L, emptyList(), emptyMap()))

    /** Source names worth showing beside channels (only with several live playlists). */
    val sourceNames: StateFlow<Map<Long, String>> = SourceNamesFlow(ctx)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Each playlist's badge, by source id (only with several live playlists). */
    val playlistMarks: StateFlow<Map<Long, PlaylistMark>> = PlaylistMarkFlow(activeProfileSources(settings, sourceDao))
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** The channels being recorded now (the red dot in the list). */
    val recordingChannelIds: StateFlow<Set<Long>> = RecordingChannelIdsFlow(recordings.observeRunning())
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    val custom: StateFlow<SectionCustomizations> = ctx.transformLatest<Ctx, Any?> { emitCustomization(this, it) }
        .map { it as SectionCustomizations }
        .stateIn(viewModelScope, SharingStarted.Eagerly, SectionCustomizations())

    @Suppress("UNCHECKED_CAST")
    val hiddenCategoryIds: StateFlow<Set<Long>> = ctx.transformLatest<Ctx, Any?> { emitHiddenCategoryIds(this, it) }
        .map { it as Set<Long> }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    val sortMode: StateFlow<SettingsRepository.SortMode> = settings.sortLive
        .stateIn(viewModelScope, SharingStarted.Eagerly, SettingsRepository.SortMode.PLAYLIST)

    @Suppress("UNCHECKED_CAST")
    val folderContextKeys: StateFlow<Map<Long, String>> = ctx.transformLatest<Ctx, Any?> { FolderContextsFlow(this@LiveViewModel)(this, it) }
        .map { it as Map<Long, String> }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    @Suppress("UNCHECKED_CAST")
    private val orderedContexts: Flow<Set<String>> = ctx.transformLatest<Ctx, Any?> { OrderedContextsFlow(this@LiveViewModel)(this, it) }
        .map { it as Set<String> }

    @Suppress("UNCHECKED_CAST")
    val railItems: StateFlow<List<LiveRailItem>> = ctx.transformLatest<Ctx, Any?> { emitRailItems(this, it) }
        .map { it as List<LiveRailItem> }
        .stateIn(viewModelScope, SharingStarted.Eagerly, defaultRail)

    @Suppress("UNCHECKED_CAST")
    val railCounts: StateFlow<Map<LiveKey, Int>> = combine(ctx, hiddenCategoryIds, railItems, ::railCounts)
        .transformLatest<Triple<Ctx, Set<Long>, List<LiveRailItem>>, Any?> { emitRailCounts(this, it) }
        .map { it as Map<LiveKey, Int> }
        .combine(custom) { counts, cust -> listedCounts(counts, cust, hiddenCategoryIds.value) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    @Suppress("UNCHECKED_CAST")
    val favoriteIds: StateFlow<Set<Long>> = ctx.transformLatest<Ctx, Any?> { FavoriteIdsFlow(this@LiveViewModel)(this, it) }
        .map { (it as List<Long>).toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    @Suppress("UNCHECKED_CAST")
    val recentlyWatched: StateFlow<List<ChannelEntity>> = combine(
        ctx.transformLatest<Ctx, Any?> { RecentlyWatchedFlow(this@LiveViewModel)(this, it) }.map { it as List<ChannelEntity> },
        custom,
        hiddenCategoryIds,
    ) { list, cust, hidden -> RecentlyWatchedFilter()(list, CustState(cust, hidden)) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _selectedKey = MutableStateFlow<LiveKey>(LiveKey.All)
    val selectedKey: StateFlow<LiveKey> = _selectedKey.asStateFlow()

    /** A row the list is pinned to (reveal from search): the last category is not saved meanwhile. */
    var lockedKey: LiveKey? = null

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    @Suppress("UNCHECKED_CAST")
    val selectedCount: StateFlow<Int> = combine(_selectedKey, ctx, hiddenCategoryIds) { k, c, h -> CountTriple()(k, c, h) }
        .transformLatest<Triple<LiveKey, Ctx, Set<Long>>, Any?> { emitThrottledCount(this, it) }
        .map { it as Int }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    private val custState: Flow<CustState> = combine(custom, hiddenCategoryIds) { c, h -> CustResolvedState()(c, h) }

    /** The channels of the chosen row, customised, in pages. */
    @Suppress("UNCHECKED_CAST")
    val channels: Flow<PagingData<ChannelEntity>> = combine(
        combine(_selectedKey, ctx, TrimmedStringFlow(_query), sortMode, custState) { k, c, q, s, cs -> channelArgs(k, c, q, s, cs) },
        orderedContexts,
        ::passArgs,
    )
        .transformLatest<Args, Any?> { emitChannels(this, it) }
        .map { it as PagingData<ChannelEntity> }
        .cachedIn(viewModelScope)

    private val _archive = MutableStateFlow<Pair<ChannelEntity, List<EpgProgrammeEntity>>?>(null)

    /** The channel opened in the Catch-up row with its past programmes, or null. */
    val archive: StateFlow<Pair<ChannelEntity, List<EpgProgrammeEntity>>?> = _archive.asStateFlow()

    private val _categoryBrowserVisible = MutableStateFlow(false)
    val categoryBrowserVisible: StateFlow<Boolean> = _categoryBrowserVisible.asStateFlow()

    val liveView: StateFlow<SettingsRepository.LiveView> = settings.liveView
        .stateIn(viewModelScope, SharingStarted.Eagerly, SettingsRepository.LiveView.LIST)

    // ---- playback ----

    private val _selected = MutableStateFlow<ChannelEntity?>(null)

    /** The channel of the live session (the one tuned, or the one a zap is about to tune). */
    val selected: StateFlow<ChannelEntity?> = _selected.asStateFlow()

    val previousLiveChannel: StateFlow<ChannelEntity?> = recall.previous

    private val _liveOnExo = MutableStateFlow(false)

    /** True while live plays on the preview engine (the tile's preview) rather than the main player. */
    val liveOnExo: StateFlow<Boolean> = _liveOnExo.asStateFlow()

    private val _externalPlayerOn = MutableStateFlow(false)
    val externalPlayerOn: StateFlow<Boolean> = _externalPlayerOn.asStateFlow()

    private val _catchupUnavailable = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** One emission per catch-up request on a channel that has no archive. */
    val catchupUnavailable: SharedFlow<Unit> = _catchupUnavailable.asSharedFlow()

    private val _catchupProgramme = MutableStateFlow<EpgProgrammeEntity?>(null)

    /** The archived programme playing, or null while live. */
    val catchupProgramme: StateFlow<EpgProgrammeEntity?> = _catchupProgramme.asStateFlow()

    private val _liveOffsetSec = MutableStateFlow(0)

    /** How far behind live the session plays (0 at the live edge). */
    val liveOffsetSec: StateFlow<Int> = _liveOffsetSec.asStateFlow()

    val canRewind: StateFlow<Boolean> = combine(_selected, tuneController.local) { ch, local -> CanRewindLiveFunction()(ch, local) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** The wall moment a paused local timeshift resumes from (the resume prompt), or null. */
    val timeshiftResumeAt: StateFlow<Long?> = flow { tuneController.local.collect(LocalTimeshiftResumeCollector<Any?>(this)) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val nowPlayingCache = MutableStateFlow<Map<Long, XtEpgEntry?>>(emptyMap())

    /** The programme on now per channel id, for the channels the list asked about. */
    val nowPlaying: StateFlow<Map<Long, XtEpgEntry>> = NowPlayingFlow(nowPlayingCache)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    private val _epg = MutableStateFlow<Pair<Long?, EpgNowNext?>>(null to null)

    /** Now and next of the channel in the session (null while unknown or for another channel). */
    val epg: StateFlow<EpgNowNext?> = combine(_epg, _selected, ::zapGuideEpg)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private var zapList: List<ChannelEntity> = emptyList()
    private var lastZapPressMs: Long? = null
    private var historyJob: Job? = null
    private var liveUrl: String? = null
    private var tunedAtMs = 0L

    /** The tune a burst of zap presses is waiting on. */
    var pendingZapTuneJob: Job? = null

    init {
        viewModelScope.launch { _selectedKey.collect(LastLiveCategoryCollector(this@LiveViewModel)) }
        viewModelScope.launch { ChannelIdFlow(_selected.filterNotNull()).distinctUntilChanged().collect(LastLiveChannelIdCollector(this@LiveViewModel)) }
        viewModelScope.launch { settings.livePreviewAudio.collect(MuteCollector(this@LiveViewModel)) }
        viewModelScope.launch { player.liveStalls.collect(StallCollector(this@LiveViewModel)) }
        viewModelScope.launch { player.itemEnds.collect(CatchupCollector(this@LiveViewModel)) }
        viewModelScope.launch {
            val saved = settings.lastLiveCategory.first()
            if (settings.rememberCategoryLive.first()) tv.own.owntv.core.live.liveKeyOf(saved)?.let { _selectedKey.value = it }
        }
    }

    // ---- browsing ----

    fun selectKey(key: LiveKey) {
        _selectedKey.value = key
        _archive.value = null
    }

    /** Lists [ch]'s past programmes that its archive holds, newest first. */
    fun openArchive(ch: ChannelEntity) {
        viewModelScope.launch {
            _archive.value = ch to liveEpgReader.catchupProgrammes(ch, custom.value, ctx.value.sourceIds, settings.epgOffsetMinutes.first())
        }
    }

    fun closeArchive() {
        _archive.value = null
    }

    fun setQuery(text: String) {
        _query.value = text
    }

    fun showCategories() {
        _categoryBrowserVisible.value = true
    }

    fun hideCategoryBrowser() {
        _categoryBrowserVisible.value = false
    }

    fun setLiveView(view: SettingsRepository.LiveView) {
        viewModelScope.launch { settings.setLiveView(view) }
    }

    /** Shows [ch] in its own folder (pinned there), once the rail carries that folder. */
    fun revealChannel(ch: ChannelEntity) {
        val catId = ch.categoryId ?: return
        if (!RevealChannelCheck()(ctx.value)) return
        viewModelScope.launch {
            val folder = LiveKey.Folder(catId)
            RevealChannelRailLookup(this@LiveViewModel, folder)(this)
            lockedKey = folder
            _query.value = ""
            _selectedKey.value = folder
        }
    }

    fun toggleFavorite(ch: ChannelEntity) {
        val pid = ctx.value.profileId.takeIf { it >= 0 } ?: return
        viewModelScope.launch {
            if (favoriteDao.exists(pid, MediaType.LIVE, ch.id)) favoriteDao.remove(pid, MediaType.LIVE, ch.id)
            else favoriteDao.add(FavoriteEntity(pid, MediaType.LIVE, ch.id, sourceId = ch.sourceId))
        }
    }

    suspend fun channelById(id: Long): ChannelEntity? = channelDao.getById(id)

    fun channelNumberLabel(ch: ChannelEntity): String = ch.number?.toString().orEmpty()

    suspend fun currentProfileId(): Long? = ctx.value.profileId.takeIf { it >= 0 }

    /** Reads the programme on now for [list] into [nowPlaying]. */
    fun loadNowPlaying(list: List<ChannelEntity>) {
        viewModelScope.launch {
            val found = liveEpgReader.nowProgrammesFor(list, custom.value, settings.epgOffsetMinutes.first())
            nowPlayingCache.value = nowPlayingCache.value + list.associate { it.id to found[it.id] }
        }
    }

    // ---- the pieces' plumbing ----

    fun countFlow(key: LiveKey, c: Ctx, hidden: Set<Long>): Flow<Int> =
        liveCountFlow(key, c.profileId, c.sourceIds, hidden, channelDao, customCategoryDao)

    internal fun Flow<Int>.mapRailCount(item: LiveRailItem): Flow<Map<LiveKey, Int>> = RailCountsFlow(this, item)

    internal fun Flow<List<CategoryItemCount>>.mapCategoryCounts(): Flow<Map<LiveKey, Int>> = RailCountsMapped(this)

    internal fun combineRailCounts(flows: Array<Flow<Map<LiveKey, Int>>>): Flow<Map<LiveKey, Int>> = RailCountsCombined(flows)

    internal fun hiddenCategoryIdsCombiner(): suspend (List<CategoryEntity>, SectionCustomizations, ProfileEntity?) -> Set<Long> =
        { cats, cust, profile -> hiddenCategoryIds(cats, cust, profile) }

    internal fun railItemsCombiner(c: Ctx): suspend (List<CategoryEntity>, SectionCustomizations, SettingsRepository.SortMode, Int, ProfileEntity?) -> List<LiveRailItem> {
        val build = RailItemsBuilder(c)
        return { cats, cust, sort, catchupCount, profile -> build(cats, cust, sort, catchupCount, profile) }
    }

    internal fun channelPagingSourceFactory(key: LiveKey, c: Ctx, query: String, sort: SettingsRepository.SortMode) =
        ChannelPagingSourceFactory(this, key, c, query, sort)

    internal fun Flow<PagingData<ChannelEntity>>.mapChannelRows(state: CustState, key: LiveKey): Flow<PagingData<ChannelEntity>> =
        ChannelsMappedFlow(this, state, key, this@LiveViewModel)

    /** The page source of one row: name filter [query], provider order or by name. */
    fun pagingSource(key: LiveKey, c: Ctx, query: String, sort: SettingsRepository.SortMode): PagingSource<Int, ChannelEntity> {
        val ids = c.sourceIds.ifEmpty { listOf(-1L) }
        val alpha = sort == SettingsRepository.SortMode.ALPHA
        return when (key) {
            LiveKey.All -> channelDao.pagingAll(ids, query, alpha)
            LiveKey.Favorites -> channelDao.pagingFavorites(c.profileId, "__fav__", ids, query, alpha)
            LiveKey.Recent -> channelDao.pagingHistory(c.profileId, ids, query, alpha)
            LiveKey.Catchup -> channelDao.pagingCatchupOriginal(ids, query, alpha)
            is LiveKey.Folder -> channelDao.pagingCategory(key.id, c.profileId, folderContextKeys.value[key.id].orEmpty(), query, alpha)
            is LiveKey.Custom -> channelDao.pagingCustom(c.profileId, key.id, ids, query, alpha)
        }
    }

    // ---- zap lists ----

    /** The channels around [channel]: its folder in the profile's order, else all its playlists' channels. */
    suspend fun channelsAroundChannel(channel: ChannelEntity): List<ChannelEntity> =
        visible(ChannelsAroundChannelRaw(channel.categoryId, currentProfileId(), this).invoke(), channel.categoryId?.let { LiveKey.Folder(it) } ?: LiveKey.All)

    suspend fun channelsInCategory(categoryId: Long): List<ChannelEntity> =
        visible(ChannelsAroundChannelRaw(categoryId, currentProfileId(), this).invoke(), LiveKey.Folder(categoryId))

    /** The zap list for [channel]: the chosen row when it holds the channel, else the channels around it. */
    suspend fun buildZapList(channel: ChannelEntity): List<ChannelEntity> {
        val c = ctx.value
        val key = _selectedKey.value
        val inRail = when (key) {
            is LiveKey.Folder -> zapListInCategory(key.id)
            is LiveKey.Custom -> visible(customCategoryDao.snapshotChannels(c.profileId, key.id, c.sourceIds.ifEmpty { listOf(-1L) }, 2000), key)
            else -> visible(ChannelsInRailRaw(key, this, c, c.sourceIds.ifEmpty { listOf(-1L) }).invoke(), key)
        }
        return if (inRail.any { it.id == channel.id }) inRail else zapListAroundChannel(channel)
    }

    private suspend fun visible(list: List<ChannelEntity>, key: LiveKey): List<ChannelEntity> {
        val cust = custom.value
        val hidden = hiddenCategoryIds.value
        return list.filter { isChannelShown(it, cust, hidden, key, cust.movedFromOrigin, this) }.map { renameChannel(it, cust) }
    }

    /**
     * [counts] less the channels their lists leave out: a hidden one in the whole and its folder,
     * a moved one in the folder it was moved from.
     */
    private suspend fun listedCounts(counts: Map<LiveKey, Int>, cust: SectionCustomizations, hidden: Set<Long>): Map<LiveKey, Int> {
        val out = counts.toMutableMap()
        for (key in cust.hiddenItems.keys + cust.movedFromOrigin.keys) {
            val ch = CustomizeKeys.tailOf(key).toLongOrNull()?.let { channelDao.getById(it) } ?: continue
            if (CustomizeKeys.channel(ch) != key || ch.sourceId !in ctx.value.sourceIds) continue
            val counted = listOfNotNull(LiveKey.All.takeIf { ch.categoryId == null || ch.categoryId !in hidden }, ch.categoryId?.let { LiveKey.Folder(it) })
            for (k in counted) if (!isChannelShown(ch, cust, hidden, k, cust.movedFromOrigin, this)) out[k]?.let { out[k] = it - 1 }
        }
        return out
    }

    // ---- tuning ----

    /** Plays [channel] in the Live tile, on the preview engine. */
    fun preview(channel: ChannelEntity) {
        viewModelScope.launch {
            val url = playableUrl(channel) ?: return@launch
            _selected.value = channel
            _liveOnExo.value = true
            previewEngine.play(
                url,
                muted = !settings.livePreviewAudio.first(),
                meta = meta(channel),
                userAgent = sourceUserAgent(channel),
                prerollSecs = null,
                liveBuffer = null,
                httpHeaders = channel.httpHeaders,
                drmConfig = channel.drmConfig,
                manifestType = channel.manifestType,
                directSource = channel.directSource,
            )
        }
    }

    fun stopPreview() {
        previewEngine.stop()
        _liveOnExo.value = false
    }

    fun clearLiveOnExo() = stopPreview()

    fun onFullscreenExited() {
        _liveOffsetSec.value = 0
    }

    fun clearMultiviewSelection() {
        zapList = emptyList()
    }

    /** Watches [channel] full screen, zapping through [zap] (or the list it belongs to when empty). */
    fun watch(channel: ChannelEntity, zap: List<ChannelEntity>) {
        zapList = zap
        playChannel(channel)
    }

    fun watchFromGuide(channel: ChannelEntity) = watch(channel, emptyList())

    /** Keeps [channel] playing if it already is on the main player, else tunes it. */
    fun ensurePlaying(channel: ChannelEntity) {
        if (_selected.value?.id == channel.id && !_liveOnExo.value && player.hasActiveStream && _catchupProgramme.value == null) return
        playChannel(channel)
    }

    /** [ensurePlaying] by id; false when no such channel exists. */
    suspend fun ensurePlayingByIdAsync(id: Long, zap: List<ChannelEntity> = emptyList()): Boolean {
        val channel = channelById(id) ?: return false
        if (zap.isNotEmpty()) zapList = zap
        ensurePlaying(channel)
        return true
    }

    /** Tunes [channel] at once, dropping a zap that was waiting. */
    fun playChannel(channel: ChannelEntity) {
        pendingZapTuneJob?.cancel()
        pendingZapTuneJob = null
        _selected.value = channel
        viewModelScope.launch { startTune(channel) }
    }

    /** Opens [channel] live on the main player and records the watch after 5 s. */
    suspend fun startTune(channel: ChannelEntity) {
        _selected.value = channel
        recall.onWatched(channel)
        if (zapList.none { it.id == channel.id }) zapList = zapListBuild(channel)
        val url = playableUrl(channel) ?: return
        if (_liveOnExo.value) stopPreview()
        _catchupProgramme.value = null
        _liveOffsetSec.value = 0
        liveUrl = url
        tunedAtMs = SystemClock.elapsedRealtime()
        tuneController.tune(url, meta(channel), channel.httpHeaders)
        historyJob?.cancel()
        historyJob = viewModelScope.launch { LiveHistoryRecorder(false, this@LiveViewModel, channel)() }
        viewModelScope.launch {
            val nn = liveEpgReader.nowNextAt(custom.value, channel, settings.epgOffsetMinutes.first(), System.currentTimeMillis())
            _epg.value = channel.id to nn
        }
    }

    /** Moves [step] channels through the zap list; presses in quick succession tune only the last one. */
    fun zap(step: Int) {
        val current = _selected.value ?: return
        ZapTiming.shared.markPress(SystemClock.elapsedRealtime())
        viewModelScope.launch {
            val list = zapList.takeIf { l -> l.any { it.id == current.id } } ?: zapListBuild(current).also { zapList = it }
            if (list.isEmpty()) return@launch
            val index = list.indexOfFirst { it.id == current.id }.coerceAtLeast(0)
            val target = list[Math.floorMod(index + step, list.size)]
            val now = SystemClock.elapsedRealtime()
            val delayMs = zapTuneDelayMs(lastZapPressMs, now)
            Log.d("OwnTVHome", "zap ${zapWaitReason(lastZapPressMs, now, false)} to channelId=${target.id}")
            lastZapPressMs = now
            _selected.value = target
            pendingZapTuneJob?.cancel()
            pendingZapTuneJob = viewModelScope.launch { zapToAfterDelay(delayMs, target) }
        }
    }

    /** Back to the channel watched before this one, when it belongs to the current playlists. */
    fun previousChannel() {
        val target = previousChannelTarget(recall.previous.value, ctx.value) ?: return
        viewModelScope.launch { previousChannelEntity(target)?.let { playChannel(it) } }
    }

    /** Tunes the channel carrying [number] in the current playlists. */
    suspend fun tuneByNumber(number: Int): DirectTuneResult {
        val channel = channelDao.byNumber(ctx.value.sourceIds.ifEmpty { listOf(-1L) }, number)
            ?: return DirectTuneResult.NotFound(number)
        val restarted = _selected.value?.id != channel.id
        tuneByNumberPlay(tuneController, channel)
        return DirectTuneResult.Tuned(DirectTuneChannelInfo(channel.number, channel.name, channel.logoUrl, restarted))
    }

    /** Stops live playback altogether. */
    fun stop() {
        pendingZapTuneJob?.cancel()
        historyJob?.cancel()
        stopPreview()
        player.stop()
        _catchupProgramme.value = null
        _liveOffsetSec.value = 0
    }

    /** A stalled live stream is opened again at the live edge. */
    fun liveAfterStall() {
        val channel = _selected.value ?: return
        if (_catchupProgramme.value == null && _liveOffsetSec.value == 0) playChannel(channel)
    }

    /** Pins this channel to the engine that isn't playing it, as its first choice (a failure there still hands over), and reopens it. */
    fun toggleForceMpv() {
        val channel = _selected.value ?: return
        val toMpv = !player.mpvActiveState.value
        viewModelScope.launch {
            player.pinEngine(pinKey(channel), EnginePreference.firstOn(onMpv = toMpv))
            startTune(channel)
        }
    }

    // ---- catch-up ----

    /** Plays [prog] of [ch] from the provider's archive; a toast when the channel has none. */
    fun playCatchupProgramme(ch: ChannelEntity, prog: EpgProgrammeEntity) {
        viewModelScope.launch {
            val url = if (ch.catchup) archiveUrls.forProgramme(ch, prog) else null
            if (url == null) {
                _catchupUnavailable.tryEmit(Unit)
                return@launch
            }
            val reconnect = archiveUrls.reconnectFor(ch, prog)
            stopPreview()
            _selected.value = ch
            _catchupProgramme.value = prog
            // Pinned apart from the live channel: an engine switch during catch-up pins the catch-up only.
            player.loadUrl(url, meta(ch).copy(subtitle = prog.title, pinKey = catchupPinKey(ch)), isLive = false, archiveHint = true, reconnect = reconnect, httpHeaders = ch.httpHeaders)
        }
    }

    /** The archive of [channel] from [epochSeconds] on (a time picked by hand); the start it anchors on, or -1. */
    suspend fun loadArchiveStream(channel: ChannelEntity, epochSeconds: Long, playbackRequestKey: Int): Long {
        val source = sourceForChannel(channel) ?: return -1L
        val startMs = epochSeconds * 1000L
        val offsetSec = ((System.currentTimeMillis() - startMs) / 1000L).toInt().coerceAtLeast(0)
        val ts = if (channel.catchup) archiveUrls.forTimeshift(channel, source, startMs, offsetSec, timeZoneOf(source)) else null
        if (ts == null) {
            _catchupUnavailable.tryEmit(Unit)
            return -1L
        }
        Log.d("OwnTVHome", "archive request=$playbackRequestKey channelId=${channel.id} start=${ts.startMs}")
        stopPreview()
        _selected.value = channel
        _catchupProgramme.value = null
        _liveOffsetSec.value = offsetSec
        player.loadUrl(ts.url, meta(channel), isLive = false, archiveHint = true, reconnect = ts.reconnect, httpHeaders = channel.httpHeaders)
        return ts.startMs
    }

    /** After an archived programme ends: the channel goes on live. */
    suspend fun continueAfterCatchup() {
        val channel = _selected.value ?: return
        if (_catchupProgramme.value == null) return
        startTune(channel)
    }

    // ---- timeshift ----

    /** The seconds the session can go back: the channel's archive, else the local buffer. */
    fun currentCatchupWindowSec(): Int {
        val channel = _selected.value ?: return 0
        if (channel.catchup) return ((channel.catchupDays.takeIf { it > 0 } ?: 7) * 86_400).coerceAtMost(7 * 86_400)
        if (tunedAtMs == 0L || liveUrl == null) return 0
        return ((SystemClock.elapsedRealtime() - tunedAtMs) / 1000L).toInt()
    }

    /** The "jump back" choices (minutes) that fit in the window. */
    fun currentJumpOptions(): List<Int> {
        val window = currentCatchupWindowSec()
        return JUMP_MINUTES.filter { it * 60 <= window }
    }

    /** Archive holes to draw on the timeline; the providers here report none. */
    fun timeshiftGaps(): List<LongRange> = emptyList()

    fun rewindLive() {
        viewModelScope.launch { shiftTo(_liveOffsetSec.value + settings.liveRewindStepSec.first()) }
    }

    fun forwardLive() {
        viewModelScope.launch { shiftTo(_liveOffsetSec.value - settings.liveRewindStepSec.first()) }
    }

    fun scrubLive(offsetSec: Int) {
        viewModelScope.launch { shiftTo(offsetSec) }
    }

    fun jumpBackTo(minutes: Int) {
        viewModelScope.launch { shiftTo(minutes * 60) }
    }

    fun goToLive() {
        viewModelScope.launch { shiftTo(0) }
    }

    fun resumeTimeshift() = tuneController.resume()

    fun dismissTimeshiftResume() = tuneController.goToLive()

    /** Plays the session [offsetSec] behind live: from the archive when the channel has one, else from the local buffer. */
    private suspend fun shiftTo(offsetSec: Int) {
        val channel = _selected.value ?: return
        val offset = offsetSec.coerceIn(0, currentCatchupWindowSec())
        if (offset == 0) {
            _liveOffsetSec.value = 0
            if (channel.catchup) startTune(channel) else tuneController.goToLive()
            return
        }
        if (channel.catchup) {
            val source = sourceForChannel(channel) ?: return
            val ts = archiveUrls.forTimeshift(channel, source, System.currentTimeMillis() - offset * 1000L, offset, timeZoneOf(source)) ?: return
            _liveOffsetSec.value = offset
            player.loadUrl(ts.url, meta(channel), isLive = false, archiveHint = true, reconnect = ts.reconnect, httpHeaders = channel.httpHeaders)
        } else {
            _liveOffsetSec.value = offset
            tuneController.resume(offset * 1000L)
        }
    }

    // ---- helpers ----

    internal suspend fun playableUrl(channel: ChannelEntity): String? {
        val source = sourceForChannel(channel)
        return if (source?.type == SourceType.STALKER) resolveExternalUrl(source, channel) else channel.streamUrl
    }

    private suspend fun timeZoneOf(source: SourceEntity): TimeZone = settings.resolveCatchupTimeZone(source)

    private fun meta(channel: ChannelEntity) = MediaMeta(title = channel.name, logoUrl = channel.logoUrl, pinKey = pinKey(channel))

    private fun pinKey(channel: ChannelEntity) = enginePinKey(channel.sourceId, MediaType.LIVE.name, channel.remoteId) ?: "live:${channel.id}"

    companion object {
        /** The fixed rows ahead of the folders. */
        val defaultRail: List<LiveRailItem> = listOf(
            LiveRailItem(LiveKey.All, "All"),
            LiveRailItem(LiveKey.Favorites, "Favourites"),
            LiveRailItem(LiveKey.Recent, "Recently watched"),
        )

        /** [defaultRail], with the catch-up row when any channel has an archive. */
        fun railWithCatchup(hasCatchup: Boolean): List<LiveRailItem> =
            if (hasCatchup) defaultRail + LiveRailItem(LiveKey.Catchup, "Catch-up") else defaultRail

        private val JUMP_MINUTES = listOf(5, 10, 15, 30, 60, 120, 180, 360, 720, 1440)
    }
}

/** Each category id with its customization key. */
internal fun Flow<List<CategoryEntity>>.folderContextKeysMap(): Flow<Map<Long, String>> = FolderContextKeysFlow(this)

/** The context keys the profile ordered, without repeats. */
internal fun Flow<List<String>>.orderedContextsMap(): Flow<Set<String>> = OrderedContextsMapFlow(this)

package tv.own.owntv.features.epg

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import tv.own.owntv.core.backup.UserDataWriter
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.CustomCategoryDao
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.database.entity.RecordingRuleEntity
import tv.own.owntv.core.database.entity.ReminderEntity
import tv.own.owntv.core.epg.EpgMatcher
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.live.GuideReader
import tv.own.owntv.core.live.GuideSlot
import tv.own.owntv.core.live.LiveArchiveUrls
import tv.own.owntv.core.live.LiveEpgReader
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.epgKeyOf
import tv.own.owntv.core.live.guideSlotAt
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.network.ConnectivityObserver
import tv.own.owntv.core.parser.XtreamClient
import tv.own.owntv.core.player.ExternalPlayerLauncher
import tv.own.owntv.core.recording.RecordingManager
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.GuideWidthShares
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.stalker.StreamUrlResolver
import tv.own.owntv.core.sync.EpgActivityTracker

/**
 * The programme guide: the active profile's live channels as Customize and the guide sort leave
 * them, their programme rows over a window around now, catch-up, reminders, favourites, guide
 * matching and the per-channel guide shift.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class EpgViewModel(
    val settings: SettingsRepository,
    private val sourceRepository: SourceRepository,
    val channelDao: ChannelDao,
    val epgDao: EpgDao,
    private val profileDao: ProfileDao,
    val epgRepository: EpgRepository,
    private val epgSourceStore: EpgSourceStore,
    private val connectivity: ConnectivityObserver,
    val customize: CustomizationStore,
    val sourceDao: SourceDao,
    xtreamClient: XtreamClient,
    val favoriteDao: FavoriteDao,
    private val userDataWriter: UserDataWriter,
    private val categoryDao: CategoryDao,
    streamUrlResolver: StreamUrlResolver,
    private val externalPlayer: ExternalPlayerLauncher,
    private val customCategoryDao: CustomCategoryDao,
    val recordings: RecordingManager,
    liveEpgReader: LiveEpgReader,
    private val epgActivity: EpgActivityTracker,
    private val historyDao: HistoryDao,
    val reminderManager: ReminderManager,
) : ViewModel() {
    private val guideReader = GuideReader(epgDao, epgSourceStore, sourceDao, liveEpgReader)
    private val archiveUrls = LiveArchiveUrls(sourceDao, xtreamClient, streamUrlResolver, settings)
    private val rowCache = EpgRowCache()

    private val profileId: StateFlow<Long> =
        settings.activeProfileId.stateIn(viewModelScope, SharingStarted.Eagerly, -1L)

    /** The active profile's live customizations (renames, hidden items, guide matches and shifts). */
    val custom: StateFlow<SectionCustomizations> = profileId
        .transformLatest(LiveCustomizationsTransform(this))
        .stateIn(viewModelScope, SharingStarted.Eagerly, SectionCustomizations())

    /** The active profile's recordings, for the guide's REC marks and the detail dialog. */
    val recordingList: StateFlow<List<RecordingEntity>> = profileId
        .transformLatest(RecordingsTransform(this))
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The active profile's series rules, for the detail dialog's series button. */
    val ruleList: StateFlow<List<RecordingRuleEntity>> = profileId
        .flatMapLatest { recordings.observeRules(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val favoriteIds: StateFlow<Set<Long>> = profileId
        .transformLatest(LiveFavoriteIdsTransform(this))
        .map { it.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** Reminders of programmes that have not started yet. */
    val reminderList: StateFlow<List<ReminderEntity>> = reminderManager.observe(System.currentTimeMillis())
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The channel and programme columns' shares while Settings › Guide width is on, else null (the default widths). */
    val widthShares: StateFlow<GuideWidthShares?> =
        combine(settings.guideWidthEnabled, settings.guideWidths.filterNotNull(), EpgGuideWidthSharesIfEnabled)
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _uiState = MutableStateFlow(EpgUiState())
    val uiState: StateFlow<EpgUiState> = _uiState.asStateFlow()

    internal val _matchSummary = MutableStateFlow<EpgMatchSummary?>(null)

    /** The result of the last guide matching, null until one finishes. */
    val matchFinished: StateFlow<EpgMatchSummary?> = _matchSummary.asStateFlow()

    val query = MutableStateFlow("")
    val filter = MutableStateFlow<LiveKey>(LiveKey.All)

    internal val loadMutex = Mutex()
    private var loadJob: Job? = null

    init {
        load()
        // Reload when the stored guide changes size while no import runs, and when the profile switches.
        val guideSourceIds = profileId.map { guideReader.guideSourceIds() }
        val idle = epgActivity.active.map { it.isEmpty() }
        IdleCountsFlow(combine(guideSourceIds.transformLatest(ProgrammeCountTransform(this)), idle, EpgCountIdlePair))
            .map { it.first }
            .distinctUntilChanged()
            .drop(1)
            .onEach { load() }
            .launchIn(viewModelScope)
        profileId.drop(1).onEach { load() }.launchIn(viewModelScope)
    }

    /** Reloads the guide, after any load still running has been cancelled. */
    fun load() {
        val previous = loadJob
        loadJob = viewModelScope.launch { loadAfterPrevious(previous) }
    }

    internal suspend fun runLoad() {
        val now = System.currentTimeMillis()
        val windowStart = now - now % HALF_HOUR_MS - PAST_MS
        val windowEnd = windowStart + PAST_MS + AHEAD_MS
        val profileId = settings.activeProfileIdNow()
        if (profileDao.observeById(profileId).first() == null) {
            _uiState.value = EpgUiState(loading = false, message = EpgMessage.CreateProfile, now = now)
            return
        }
        val playlistIds = sourceDao.observeForProfile(profileId).first().filter { it.syncLive }.map { it.id }
        if (playlistIds.isEmpty()) {
            _uiState.value = EpgUiState(loading = false, message = EpgMessage.AddPlaylist, now = now)
            return
        }
        val cust = custom.first()
        val hiddenCategoryIds = categoryDao.observe(playlistIds, MediaType.LIVE).first()
            .filter { CustomizeKeys.category(it) in cust.hiddenCategories }
            .map { it.id }
            .toSet()
        val favorites = favoriteDao.observeFavoriteIds(profileId, MediaType.LIVE).first().toSet()
        val key = filter.value
        val memberIds = when (key) {
            LiveKey.Favorites -> favorites
            is LiveKey.Custom ->
                customCategoryDao.snapshotChannels(profileId, key.id, playlistIds, CHANNEL_LIMIT).map { it.id }.toSet()
            else -> null
        }
        val channels = loadChannels(
            channelDao.snapshotAll(playlistIds, CHANNEL_LIMIT), cust, playlistIds, query.value,
            settings.sortGuide.first(), memberIds, hiddenCategoryIds, favorites, key,
            (key as? LiveKey.Folder)?.let { categoryDao.getById(it.id) }?.let { CustomizeKeys.category(it) },
        )
        synchronized(rowCache) { rowCache.clear() }
        val shift = settings.epgOffsetMinutes.first()
        val message = when {
            channels.isEmpty() && query.value.isNotBlank() -> EpgMessage.NoChannelsForQuery(query.value)
            channels.isNotEmpty() && epgDao.countForSources(guideReader.guideSourceIds()) > 0 &&
                guideReader.slice(channels.take(CHECK_LIMIT), cust, shift, windowStart, windowEnd).isEmpty() ->
                EpgMessage.MismatchedIds
            else -> null
        }
        _uiState.value = EpgUiState(
            channels = channels,
            windowStart = windowStart,
            windowEnd = windowEnd,
            now = now,
            loading = false,
            refreshing = _uiState.value.refreshing,
            message = message,
            hasEpgSources = epgSourceStore.getAll().isNotEmpty(),
        )
    }

    /**
     * The channels of the active playlists, narrowed to names containing [query], each carrying
     * the guide id the user matched to it (its own otherwise).
     */
    internal fun applyEpgMatches(
        channels: List<ChannelEntity>,
        cust: SectionCustomizations,
        playlistIds: List<Long>,
        query: String,
    ): List<ChannelEntity> {
        val resolver = cust.epgMatchResolver
        val wanted = query.trim()
        return channels
            .filter { it.sourceId in playlistIds }
            .filter { wanted.isEmpty() || it.name.contains(wanted, ignoreCase = true) }
            .map { ch -> resolver.epgIdFor(ch)?.let { ch.copy(epgChannelId = it) } ?: ch }
    }

    /** [channel]'s programmes over the current window, in display time. */
    suspend fun programmes(channel: ChannelEntity): List<EpgProgrammeEntity> {
        val state = _uiState.value
        val key = "${channel.id}:${channel.epgChannelId}:${state.windowStart}"
        synchronized(rowCache) { rowCache[key] }?.let { return it }
        val row = guideReader.row(channel, custom.value, settings.epgOffsetMinutes.first(), state.windowStart, state.windowEnd)
        synchronized(rowCache) { rowCache[key] = row }
        return row
    }

    /** The programme on [channel] at [atMs] and the one after it. */
    suspend fun slotAt(channel: ChannelEntity, atMs: Long): GuideSlot? = guideSlotAt(programmes(channel), atMs)

    suspend fun description(programmeId: Long): String = guideReader.description(programmeId).orEmpty()

    /** True when [programme] has ended and lies within [channel]'s archive. */
    fun canCatchup(channel: ChannelEntity, programme: EpgProgrammeEntity, now: Long = System.currentTimeMillis()): Boolean =
        channel.catchup && programme.stopMs <= now &&
            programme.startMs >= now - channel.catchupDays.coerceAtLeast(1) * 86_400_000L

    /** The archive URL of [programme] on [channel]; null when its source can't build one. */
    suspend fun catchupUrlFor(channel: ChannelEntity, programme: EpgProgrammeEntity): String? {
        if (playCatchupSource(channel) == null) return null
        return archiveUrls.forProgramme(channel, programme)
    }

    /** Plays [programme]'s catch-up in the external player; false when there is no URL or no player. */
    suspend fun playCatchupExternal(channel: ChannelEntity, programme: EpgProgrammeEntity): Boolean {
        val url = playCatchupUrl(channel, programme)
        if (url == null) {
            _matchSummary.value = EpgMatchSummary.CatchupUnavailable
            return false
        }
        return externalPlayer.launch(url, programme.title)
    }

    /** Sets a reminder on a future [programme], due the chosen lead minutes before it starts. */
    suspend fun addReminder(channel: ChannelEntity, programme: EpgProgrammeEntity): Boolean =
        reminderManager.add(
            settings.activeProfileIdNow(), channel.id, channel.name, channel.epgChannelId, programme.title,
            programme.startMs, programme.stopMs, settings.reminderLeadMinutes.first(),
        )

    suspend fun toggleFavorite(channel: ChannelEntity) {
        val profileId = settings.activeProfileIdNow()
        if (favoriteDao.exists(profileId, MediaType.LIVE, channel.id)) {
            favoriteDao.remove(profileId, MediaType.LIVE, channel.id)
        } else {
            favoriteDao.add(FavoriteEntity(profileId, MediaType.LIVE, channel.id, sourceId = channel.sourceId))
        }
    }

    /** Shifts [channel]'s guide by whole [hours] (0 clears it) and reloads once the shift is stored. */
    suspend fun setEpgShift(channel: ChannelEntity, hours: Int) {
        val key = CustomizeKeys.channel(channel)
        val minutes = if (hours == 0) null else hours * 60
        customize.setEpgShift(settings.activeProfileIdNow(), key, minutes)
        EpgViewModelSetEpgShiftLambda(this, key, minutes)(viewModelScope)
        loadAfterPrevious(loadJob)
    }

    /**
     * Matches the guide's channels without programmes to guide channels of the same normalized
     * name; a name with several guide candidates is left for review. The summary lands in
     * [matchFinished].
     */
    suspend fun autoMatch() {
        loadAfterPrevious(loadJob)
        val channels = _uiState.value.channels
        val guide = epgDao.guideChannelNames(GUIDE_LIMIT)
        val withProgrammes = epgDao.guideProgrammeChannelIds(GUIDE_LIMIT).map { it.lowercase() }.toSet()
        val cust = custom.value
        val unmatched = channels.filter { epgKeyOf(it, cust) !in withProgrammes }
        val applied = ArrayList<String>()
        var review = 0
        if (guide.isNotEmpty()) {
            val byName = guide
                .filter { it.epgChannelId.lowercase() in withProgrammes }
                .groupBy { it.normName ?: EpgMatcher.normalizeForEpg(it.displayName.orEmpty()) }
            val profileId = settings.activeProfileIdNow()
            for (ch in unmatched) {
                val candidates = byName[EpgMatcher.normalizeForEpg(ch.name)].orEmpty().distinctBy { it.epgChannelId }
                when (candidates.size) {
                    0 -> Unit
                    1 -> {
                        customize.setEpgMatch(profileId, CustomizeKeys.channel(ch), candidates[0].epgChannelId)
                        applied += candidates[0].epgChannelId
                    }
                    else -> review++
                }
            }
        }
        _matchSummary.value = when {
            channels.isEmpty() -> EpgMatchSummary.AddPlaylist
            guide.isEmpty() -> EpgMatchSummary.NoData
            unmatched.isEmpty() -> EpgMatchSummary.AllMatched
            applied.isEmpty() && review == 0 -> EpgMatchSummary.NoMatch(unmatched.first().name)
            else -> EpgMatchSummary.AutoMatched(applied.size, review)
        }
        if (applied.isNotEmpty()) {
            custom.first { c -> applied.all { it in c.epgMatches.values } }
            matchIdsInBackground(applied)
        }
    }

    /**
     * Imports every guide feed again: the provider-derived ones of the live playlists first made
     * feeds, then each feed refreshed, its result recorded on the feed.
     */
    suspend fun refreshAllEpgFromNetwork() {
        _uiState.update { it.copy(refreshing = true) }
        try {
            sourceDao.getAllOnce().filter { it.syncLive }.forEach { source ->
                epgRepository.guideUrls(source).forEach { epgSourceStore.ensure(source.name, it, source.userAgent) }
            }
            for (feed in epgSourceStore.getAll()) {
                epgActivity.active.update { it + (feed.id to EpgActivityTracker.ActiveEpgSync(feed.id, feed.name)) }
                try {
                    epgRepository.refreshUrl(feed.id, feed.url, feed.userAgent) { channels, programmes ->
                        epgActivity.active.update {
                            it + (feed.id to EpgActivityTracker.ActiveEpgSync(feed.id, feed.name, channels, programmes))
                        }
                    }
                    epgSourceStore.setSynced(feed.id, System.currentTimeMillis(), null)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    epgSourceStore.setSynced(feed.id, System.currentTimeMillis(), e.message ?: e.javaClass.simpleName)
                } finally {
                    epgActivity.active.update { it - feed.id }
                }
            }
        } finally {
            _uiState.update { it.copy(refreshing = false) }
        }
    }

    private companion object {
        const val HALF_HOUR_MS = 30 * 60_000L
        const val PAST_MS = 6 * 3_600_000L
        const val AHEAD_MS = 24 * 3_600_000L
        const val CHANNEL_LIMIT = 20_000
        const val CHECK_LIMIT = 200
        const val GUIDE_LIMIT = 50_000
    }
}

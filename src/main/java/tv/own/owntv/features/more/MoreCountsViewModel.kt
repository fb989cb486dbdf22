/*
 * Feeds the More hub from the active profile's sources. One eagerly started state flow holds the
 * sources, and the counts, favourite and history lists and playlist count all derive from its
 * non-null values, so none of them runs until a profile is known. The favourite and history lists
 * recombine with their counts and rebuild through loadFavourites and loadHistory, and a newer
 * input cancels a load that has not finished. Sync state and the last backup come from their own
 * sources. refreshFavourites bumps a counter to force a favourites reload, and removeFromHistory
 * acts only once profileId is known.
 */
package tv.own.owntv.features.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import tv.own.owntv.core.backup.UserDataWriter
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.ContentOrderDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.live.GuideReader
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.repository.ActiveProfileSources
import tv.own.owntv.core.repository.activeProfileSources
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.local.LocalSyncManager
import tv.own.owntv.core.sync.local.PairedDevice

/** Live, movie and series counts of one list. */
data class TypeCounts(val live: Int = 0, val movies: Int = 0, val series: Int = 0) {
    /**
     * Computed on each read, not stored: live 3, movies 2 and series 1 give a total of 6.
     */
    val total: Int get() = live + movies + series
}

/** One watched item of the history page, with its saved position when playback had begun. */
data class HistoryEntry(
    val type: MediaType,
    val id: Long,
    val title: String,
    val art: String?,
    val watchedAt: Long,
    val channel: ChannelEntity? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    /** For a series: the episode last watched, which play resumes. */
    val episodeId: Long? = null,
)

/** The history page's rows per type, newest first. */
data class HistoryLists(
    val live: List<HistoryEntry> = emptyList(),
    val movies: List<HistoryEntry> = emptyList(),
    val series: List<HistoryEntry> = emptyList(),
)

/** Whether this TV listens for local sync, and the devices paired with it. */
data class SyncSnapshot(val listening: Boolean = false, val devices: List<PairedDevice> = emptyList())

/** When the last backup was written. */
data class LastBackup(val at: Long)

/**
 * The More hub: favourite and history counts per type of the active profile's sources, the
 * favourites and history pages' lists, the local sync state, the last backup and the number of
 * playlists.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MoreCountsViewModel(
    internal val channelDao: ChannelDao,
    internal val movieDao: MovieDao,
    internal val seriesDao: SeriesDao,
    internal val historyDao: HistoryDao,
    private val progressDao: ProgressDao,
    @Suppress("unused") private val orderDao: ContentOrderDao,
    internal val userDataWriter: UserDataWriter,
    private val guide: GuideReader,
    private val customizationStore: CustomizationStore,
    private val settings: SettingsRepository,
    sourceDao: SourceDao,
    localSyncManager: LocalSyncManager,
) : ViewModel() {
    /**
     * Starts eagerly with null as its first value, so profileId and activeSources can tell a
     * profile not yet known from a loaded one.
     */
    private val sources = activeProfileSources(settings, sourceDao)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Drops the null start value, so every flow built on this one sees only real sources; with
     * transformLatest, a newer value cancels an emit that is still pending.
     */
    private val activeSources = sources.transformLatest { if (it != null) emit(it) }

    /**
     * The favourites and history counts differ only in the Boolean given to CountsLatestTransform.
     * Both restart for each new sources value and start at all zeros.
     */
    val favorites: StateFlow<TypeCounts> = activeSources
        .transformLatest { CountsLatestTransform(true, this@MoreCountsViewModel).transform(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, TypeCounts())

    val history: StateFlow<TypeCounts> = activeSources
        .transformLatest { CountsLatestTransform(false, this@MoreCountsViewModel).transform(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, TypeCounts())

    /** Bumped when the favourites page opens, so its on-now slots are read again. */
    private val favouritesReload = MutableStateFlow(0)

    /**
     * Recomputes when the sources, the favourite counts or the reload counter change.
     * transformLatest cancels a favourites load still running when a newer combination arrives, so
     * an older load cannot finish after a newer one has started.
     */
    val favouriteLists: StateFlow<FavouriteLists> =
        combine(activeSources, favorites, favouritesReload) { s, c, i -> FavouriteSourcesSelector().select(s, c, i) }
            .transformLatest { FavouritesFlatMapLatest(this@MoreCountsViewModel)(this, it) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, FavouriteLists())

    /**
     * Built the same way as favouriteLists but without a reload counter, so the history lists
     * rebuild only when the sources or the history counts change.
     */
    val historyLists: StateFlow<HistoryLists> =
        combine(activeSources, history) { s, c -> HistorySourcesSelector().select(s, c) }
            .transformLatest { HistoryFlatMapLatest(this@MoreCountsViewModel)(this, it) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, HistoryLists())

    /**
     * Emits a new snapshot when either the host state or the device list changes. It starts as not
     * listening, with no devices.
     */
    val sync: StateFlow<SyncSnapshot> =
        combine(localSyncManager.host, localSyncManager.devices) { h, d -> SyncSnapshotMapper()(h, d) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, SyncSnapshot())

    /** Null until a backup has been written. */
    val lastBackup: StateFlow<LastBackup?> = settings.lastBackupAt.map { at -> at.takeIf { it > 0L }?.let(::LastBackup) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Holds 0 until the first non-null sources value has been counted.
     */
    val playlistCount: StateFlow<Int> = SourcesCountFlow(activeSources)
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /** The active profile, or null before it is known. */
    val profileId: Long? get() = sources.value?.profileId

    /** The source ids of [sources] that carry [type]. */
    fun ids(sources: ActiveProfileSources, type: MediaType): List<Long> = when (type) {
        // LIVE and MOVIE map to their own ids; every other type, EPISODE included, falls to the
        // series source ids.
        MediaType.LIVE -> sources.liveSourceIds
        MediaType.MOVIE -> sources.movieSourceIds
        else -> sources.seriesSourceIds
    }

    fun refreshFavourites() {
        // Each increment gives the StateFlow a new value, so combine emits again even when the
        // sources and counts are unchanged. Past Int.MAX_VALUE the counter wraps to a negative
        // number, which still differs from the last value.
        favouritesReload.value++
    }

    fun removeFromHistory(entry: HistoryEntry) {
        viewModelScope.launch {
            // Before the first profile is known there is nothing to remove from, so the coroutine
            // ends without acting.
            val pid = profileId ?: return@launch
            RemoveHistoryAction(entry, this@MoreCountsViewModel, pid).run()
        }
    }

    /** The profile's favourites in their manual order, hidden items left out, with what airs now on the channels. */
    internal suspend fun loadFavourites(sources: ActiveProfileSources): FavouriteLists {
        val pid = sources.profileId
        // Each customization is read once with first(), so an item hidden while the page is open
        // disappears only on the next reload.
        val live = customizationStore.observe(pid, MediaType.LIVE).first()
        val movieCust = customizationStore.observe(pid, MediaType.MOVIE).first()
        val seriesCust = customizationStore.observe(pid, MediaType.SERIES).first()
        // The DAO returns at most LIMIT rows and the hidden filter runs on those rows, so the list
        // can hold fewer than LIMIT items.
        val channels = channelDao.snapshotFavoritesManual(pid, FAVOURITES_KEY, ids(sources, MediaType.LIVE), LIMIT)
            .filter { CustomizeKeys.channel(it) !in live.hiddenItems }
        // One timestamp serves both the on-now lookup and the returned lists, so both agree on
        // what now is.
        val now = System.currentTimeMillis()
        return FavouriteLists(
            live = channels,
            onNow = guide.onNow(channels, live, settings.epgOffsetMinutes.first(), now, LOOK_AHEAD_MS, providerFallback = true),
            movies = movieDao.snapshotFavoritesManual(pid, FAVOURITES_KEY, ids(sources, MediaType.MOVIE), LIMIT)
                .filter { CustomizeKeys.movie(it) !in movieCust.hiddenItems },
            series = seriesDao.snapshotFavoritesManual(pid, FAVOURITES_KEY, ids(sources, MediaType.SERIES), LIMIT)
                .filter { CustomizeKeys.series(it) !in seriesCust.hiddenItems },
            now = now,
        )
    }

    /** The profile's history of items still in its sources, newest first, with saved positions. */
    internal suspend fun loadHistory(sources: ActiveProfileSources): HistoryLists {
        val pid = sources.profileId
        // A negative profile id returns empty lists without querying any DAO.
        if (pid < 0) return HistoryLists()
        // A channel that was deleted, or whose source is no longer active, is dropped by
        // mapNotNull.
        val live = WatchedHistoryLoader(this, pid, MediaType.LIVE).load().mapNotNull { (id, at) ->
            channelDao.getById(id)?.takeIf { it.sourceId in sources.liveSourceIds }
                ?.let { HistoryEntry(MediaType.LIVE, id, it.name, it.logoUrl, at, channel = it) }
        }
        // Movie progress is loaded in one query and indexed by item id. A movie with no row there
        // gets a position and duration of 0.
        val movieProgress = progressDao.getForProfileType(pid, MediaType.MOVIE).associateBy { it.itemId }
        val movies = WatchedHistoryLoader(this, pid, MediaType.MOVIE).load().mapNotNull { (id, at) ->
            movieDao.getById(id)?.takeIf { it.sourceId in sources.movieSourceIds }?.let {
                val p = movieProgress[id]
                HistoryEntry(MediaType.MOVIE, id, it.name, it.posterUrl, at, positionMs = p?.positionMs ?: 0L, durationMs = p?.durationMs ?: 0L)
            }
        }
        val series = WatchedHistoryLoader(this, pid, MediaType.SERIES).load().mapNotNull { (id, at) ->
            seriesDao.getSeriesById(id)?.takeIf { it.sourceId in sources.seriesSourceIds }?.let {
                // A series resumes from its last watched episode. When there is none, episodeId
                // stays null and the position and duration are 0.
                val episodeId = progressDao.lastWatchedEpisodeId(pid, id)
                val p = episodeId?.let { e -> progressDao.get(pid, MediaType.EPISODE, e) }
                HistoryEntry(MediaType.SERIES, id, it.name, it.posterUrl, at, positionMs = p?.positionMs ?: 0L,
                    durationMs = p?.durationMs ?: 0L, episodeId = episodeId)
            }
        }
        // Each type is sorted newest first here; the history page merges the three lists and sorts
        // them again across types.
        return HistoryLists(live.sortedByDescending { it.watchedAt }, movies.sortedByDescending { it.watchedAt },
            series.sortedByDescending { it.watchedAt })
    }

    private companion object {
        const val FAVOURITES_KEY = "__fav__"
        /**
         * Caps each favourites list before hidden items are filtered out.
         */
        const val LIMIT = 200
        /**
         * Four hours, 4 × 3,600,000 = 14,400,000 ms, of guide look-ahead passed to onNow.
         */
        const val LOOK_AHEAD_MS = 4 * 3_600_000L
    }
}

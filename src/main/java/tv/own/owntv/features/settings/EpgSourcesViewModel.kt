package tv.own.owntv.features.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.epg.EpgSource
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.EpgRefresh
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.work.EpgSyncScheduler
import tv.own.owntv.core.sync.work.EpgSyncState

/**
 * The guide feeds screen: add, edit and delete feeds, import one again with its progress, and the
 * per-feed refresh cadence and logo choice. A failed import leaves its text on the feed.
 */
class EpgSourcesViewModel(
    private val sourceStore: EpgSourceStore,
    private val epgRepository: EpgRepository,
    private val liveRepository: SourceRepository,
    private val settings: SettingsRepository,
    private val epgDao: EpgDao,
    private val channelDao: ChannelDao,
    private val epgScheduler: EpgSyncScheduler,
) : ViewModel() {
    /** A guide the active profile's playlists carry, offered when a feed is added. */
    data class PlaylistEpg(val name: String, val url: String, val userAgent: String?)

    private val all = MutableStateFlow(sourceStore.getAll())
    private val deleting = MutableStateFlow<Set<Long>>(emptySet())
    private val jobs = HashMap<Long, Job>()
    /** The refreshes the screen shows in its progress bar, by refresh id, with their feed's name. */
    private val refreshes = MutableStateFlow<Map<Long, String>>(emptyMap())
    private val refreshIds = AtomicLong()

    val useLogos: StateFlow<Set<Long>> = settings.epgUseLogos.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    fun sources(): Flow<List<EpgSource>> = all

    /** The cadence of each feed that refreshes on its own. */
    fun autoRefreshFlow(): Flow<Map<Long, EpgRefresh>> =
        all.map { list -> list.filter { it.autoRefresh != EpgRefresh.OFF }.associate { it.id to it.autoRefresh } }

    fun deletingIds(): Flow<Set<Long>> = deleting

    fun observeSync(sourceId: Long): Flow<EpgSyncState> = epgScheduler.observe(sourceId)

    /** The imports running now, one per feed. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val syncing: Flow<List<EpgSyncState.Syncing>> = all.flatMapLatest { list ->
        if (list.isEmpty()) flowOf(emptyList())
        else combine(list.map { observeSync(it.id) }) { states -> states.filterIsInstance<EpgSyncState.Syncing>() }
    }

    /** True while a pushed refresh or any feed's import runs. */
    val allRefreshing: StateFlow<Boolean> = combine(refreshes, syncing) { pushed, running -> pushed.isNotEmpty() || running.isNotEmpty() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** How far the running imports are (0..1): programmes read against each feed's previous import, kept under 1 until done. */
    val progress: StateFlow<Float> = syncing.map { running ->
        if (running.isEmpty()) 0f
        else running.sumOf { if (it.baseProgrammes > 0) (it.programmes.toDouble() / it.baseProgrammes).coerceAtMost(0.99) else 0.0 }.toFloat() / running.size
    }.stateIn(viewModelScope, SharingStarted.Eagerly, 0f)

    fun newRefreshId(): Long = refreshIds.incrementAndGet()

    /** Shows refresh [id] of the feed [name] in the progress bar until the imports running now are done. */
    fun pushRefreshProgress(id: Long, name: String) {
        refreshes.update { it + (id to name) }
        val running = jobs.values.toList()
        viewModelScope.launch {
            try {
                running.joinAll()
            } finally {
                refreshes.update { it - id }
            }
        }
    }

    /** The feed's guide channels and programmes, and the catch-up channels its guide covers. */
    suspend fun counts(source: EpgSource): Triple<Int, Int, Int> {
        val ids = listOf(source.id)
        val guided = epgDao.guideChannelIds(ids).toSet()
        return Triple(epgDao.countGuideChannels(ids), epgDao.countForSources(ids), channelDao.catchupGuideIds().count { it in guided })
    }

    suspend fun playlistEpgOptions(): List<PlaylistEpg> =
        liveRepository.observeSources(settings.activeProfileIdNow()).first().flatMap { source ->
            epgRepository.guideUrls(source).map { PlaylistEpg(source.name, it, source.userAgent) }
        }

    /** Adds a feed and imports its guide. */
    fun add(name: String, url: String, userAgent: String?, autoRefresh: EpgRefresh, useLogos: Boolean) {
        val added = sourceStore.add(name.trim(), url.trim(), userAgent?.ifBlank { null })
        sourceStore.update(added.copy(autoRefresh = autoRefresh))
        epgScheduler.schedule(added.copy(autoRefresh = autoRefresh))
        all.value = sourceStore.getAll()
        viewModelScope.launch { settings.setEpgUseLogos(added.id, useLogos) }
        start(added.id)
    }

    /**
     * The form's save: a new feed (null [id]) is added and imported; an existing one gets its fields, logo
     * choice and, with [schedule], its cadence and background refresh.
     */
    fun addOrUpdate(id: Long?, name: String, url: String, userAgent: String?, autoRefresh: EpgRefresh, useLogos: Boolean, schedule: Boolean) {
        val source = id?.let { sourceId -> all.value.firstOrNull { it.id == sourceId } }
            ?: return add(name, url, userAgent, autoRefresh, useLogos)
        update(source, name, url, userAgent)
        if (schedule) setAutoRefresh(source, autoRefresh)
        setUseLogos(source, useLogos)
    }

    /** Saves a feed's name, URL and user agent; a changed URL imports the guide again from scratch. */
    fun update(source: EpgSource, name: String, url: String, userAgent: String?) {
        sourceStore.update(source.copy(name = name.trim(), url = url.trim(), userAgent = userAgent?.ifBlank { null }))
        all.value = sourceStore.getAll()
        if (url.trim() != source.url) resync(source)
    }

    fun setAutoRefresh(source: EpgSource, refresh: EpgRefresh) {
        sourceStore.getAll().firstOrNull { it.id == source.id }?.let {
            sourceStore.update(it.copy(autoRefresh = refresh))
            epgScheduler.schedule(it.copy(autoRefresh = refresh))
        }
        all.value = sourceStore.getAll()
    }

    fun setUseLogos(source: EpgSource, use: Boolean) {
        viewModelScope.launch { settings.setEpgUseLogos(source.id, use) }
    }

    /** Imports [source]'s guide now, reporting channels and programmes read as it goes. */
    suspend fun sync(source: EpgSource) {
        val feed = sourceStore.getAll().firstOrNull { it.id == source.id } ?: return
        val base = epgDao.countForSources(listOf(feed.id))
        epgScheduler.report(feed.id, EpgSyncState.Syncing(0, 0, base))
        try {
            epgRepository.refreshUrl(feed.id, feed.url, feed.userAgent) { channels, programmes ->
                epgScheduler.report(feed.id, EpgSyncState.Syncing(channels, programmes, base))
            }
            sourceStore.setSynced(feed.id, System.currentTimeMillis(), null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            sourceStore.setSynced(feed.id, System.currentTimeMillis(), e.message ?: e.javaClass.simpleName)
        } finally {
            epgScheduler.report(feed.id, EpgSyncState.Idle)
            all.value = sourceStore.getAll()
        }
    }

    /** Drops the feed's stored guide and imports it again. */
    fun resync(source: EpgSource) {
        jobs[source.id]?.cancel()
        jobs[source.id] = viewModelScope.launch {
            epgDao.clearSource(source.id)
            sync(source)
        }
    }

    fun cancelSync(source: EpgSource) {
        jobs.remove(source.id)?.cancel()
        epgScheduler.cancelSync(source.id)
    }

    /** Removes the feed with its channels and programmes. */
    fun delete(source: EpgSource) {
        deleting.update { it + source.id }
        jobs.remove(source.id)?.cancel()
        viewModelScope.launch {
            try {
                epgDao.clearSource(source.id)
                epgDao.clearChannelsForSource(source.id)
                settings.setEpgUseLogos(source.id, false)
                sourceStore.delete(source.id)
                all.value = sourceStore.getAll()
            } finally {
                deleting.update { it - source.id }
            }
        }
    }

    private fun start(sourceId: Long) {
        val source = sourceStore.getAll().firstOrNull { it.id == sourceId } ?: return
        jobs[sourceId] = viewModelScope.launch { sync(source) }
    }
}

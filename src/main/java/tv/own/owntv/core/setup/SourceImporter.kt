package tv.own.owntv.core.setup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.dao.resolveExistingProfileId
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.sync.SyncContentTypes
import tv.own.owntv.core.sync.SyncCounters
import tv.own.owntv.core.sync.SyncPhase
import tv.own.owntv.core.sync.SyncResult
import tv.own.owntv.core.sync.SyncScopeChoice
import tv.own.owntv.core.sync.SyncWarning
import tv.own.owntv.core.sync.work.CatalogSyncScheduler
import tv.own.owntv.core.util.FriendlySyncFailure
import tv.own.owntv.core.util.classifySyncFailure

/**
 * Adds a source from the setup form or panel login and imports its catalogue. The import itself
 * runs through the sync layer; this class holds what the setup screens observe of it. The import
 * runs in [appScope], so it goes on when the screen that started it is left (continue in background).
 */
class SourceImporter(
    private val sources: SourceRepository,
    private val settings: SettingsRepository,
    private val profileDao: ProfileDao,
    private val sourceDao: SourceDao,
    private val appScope: CoroutineScope,
    private val scheduler: CatalogSyncScheduler,
) {
    /** Where an import stands, as the setup screens show it. */
    sealed interface ImportState {
        data object Idle : ImportState
        data object Running : ImportState
        /** The source was saved and its first sync finished; [sourceId] is its row, [warnings] what the sync warned of. */
        data class Success(val sourceId: Long, val warnings: List<SyncWarning> = emptyList()) : ImportState
        data class Failed(val failure: SetupFailure) : ImportState
    }

    /** Why an import failed: the kind of sync failure, and the raw message it was read from. */
    data class SetupFailure(val kind: FriendlySyncFailure, val rawMessage: String?)

    private val _state = MutableStateFlow<ImportState>(ImportState.Idle)
    val state: StateFlow<ImportState> = _state.asStateFlow()

    private val _progress = MutableStateFlow<Map<SyncPhase, Int>>(emptyMap())

    /** Items imported so far in each phase of the running import. */
    val progress: StateFlow<Map<SyncPhase, Int>> = _progress.asStateFlow()

    private var job: Job? = null

    fun importXtream(
        name: String, server: String, username: String, password: String, epgUrl: String, userAgent: String,
        referer: String, syncLive: SyncScopeChoice, syncMovies: SyncScopeChoice, syncSeries: SyncScopeChoice,
        isDefault: Boolean, preferHls: Boolean, editing: SourceEntity? = null, refresh: PlaylistRefresh? = null,
    ) {
        val url = server.trim().trimEnd('/')
        val base = editing ?: SourceEntity(name = "", type = SourceType.XTREAM, url = url)
        importSource(
            base.copy(
                name = name.trim().ifEmpty { hostOf(url) }, type = SourceType.XTREAM, url = url,
                username = username.trim(), password = password, epgUrl = optional(epgUrl),
                userAgent = optional(userAgent), httpReferer = optional(referer), preferHls = preferHls,
            ),
            syncLive, syncMovies, syncSeries, isDefault, refresh,
        )
    }

    fun importM3u(
        name: String, m3uUrl: String, epgUrl: String, userAgent: String, referer: String, isDefault: Boolean,
        editing: SourceEntity? = null, refresh: PlaylistRefresh? = null,
    ) {
        val url = m3uUrl.trim()
        val base = editing ?: SourceEntity(name = "", type = SourceType.M3U, url = url)
        importSource(
            base.copy(
                name = name.trim().ifEmpty { hostOf(url) }, type = SourceType.M3U, url = url,
                epgUrl = optional(epgUrl), userAgent = optional(userAgent), httpReferer = optional(referer),
            ),
            SyncScopeChoice.Now, SyncScopeChoice.Now, SyncScopeChoice.Now, isDefault, refresh,
        )
    }

    fun importStalker(
        name: String, portalUrl: String, mac: String, deviceId: String, deviceId2: String, deviceSignature: String,
        userAgent: String, epgUrl: String, referer: String, isDefault: Boolean,
        syncLive: SyncScopeChoice, syncVod: SyncScopeChoice, syncSeries: SyncScopeChoice, editing: SourceEntity? = null,
        refresh: PlaylistRefresh? = null,
    ) {
        val url = portalUrl.trim()
        val base = editing ?: SourceEntity(name = "", type = SourceType.STALKER, url = url)
        importSource(
            base.copy(
                name = name.trim().ifEmpty { hostOf(url) }, type = SourceType.STALKER, url = url,
                // The form only submits a MAC that has a canonical form.
                mac = StalkerClient.canonicalizeMac(mac) ?: mac.trim(), stalkerDeviceId = optional(deviceId),
                stalkerDeviceId2 = optional(deviceId2), stalkerSignature = optional(deviceSignature),
                userAgent = optional(userAgent), epgUrl = optional(epgUrl), httpReferer = optional(referer),
            ),
            syncLive, syncVod, syncSeries, isDefault, refresh,
        )
    }

    /**
     * Saves [source] (a new row when its id is 0, else an update) with every section not chosen Off
     * switched on, and imports the sections chosen Now; a new row whose import failed is deleted.
     * Sections chosen Later sync in the background ([CatalogSyncScheduler.backfill]) once that
     * import succeeded. A given [refresh] cadence is kept for the source and scheduled; null leaves
     * the one it has. One import runs at a time.
     */
    fun importSource(
        source: SourceEntity,
        live: SyncScopeChoice,
        movies: SyncScopeChoice,
        series: SyncScopeChoice,
        isDefault: Boolean,
        refresh: PlaylistRefresh? = null,
    ) {
        if (_state.value == ImportState.Running) return
        _state.value = ImportState.Running
        _progress.value = emptyMap()
        fun types(choice: SyncScopeChoice) = SyncContentTypes(live == choice, movies == choice, series == choice)
        job = appScope.launch {
            val counters = SyncCounters()
            val progressCopy = launch { counters.counts.collect { _progress.value = it } }
            val saved = source.copy(
                syncLive = live != SyncScopeChoice.Off,
                syncMovies = movies != SyncScopeChoice.Off,
                syncSeries = series != SyncScopeChoice.Off,
            )
            var added: SourceEntity? = null
            val result = runCatching {
                val id = if (saved.id == 0L) {
                    val profileId = profileDao.resolveExistingProfileId(settings.activeProfileIdNow()) ?: -1L
                    sources.addSource(saved, profileId).also { added = saved.copy(id = it) }
                } else {
                    sources.updateSource(saved)
                    saved.id
                }
                if (isDefault) settings.setDefaultSource(id)
                refresh?.let { scheduler.schedule(id, it) }
                id to sources.sync(id, counters, types(SyncScopeChoice.Now))
            }
            progressCopy.cancel()
            // A cancelled import has already gone back to Idle.
            if (!isActive) return@launch
            val end = result.fold(
                onSuccess = { (id, sync) ->
                    when (sync) {
                        is SyncResult.Success -> {
                            // A portal's first import may leave later pages in a page plan too.
                            val later = types(SyncScopeChoice.Later)
                            if (later.live || later.movies || later.series || saved.type == SourceType.STALKER) {
                                scheduler.backfill(id, saved.name, later)
                            }
                            scheduler.refreshTrending()
                            ImportState.Success(id, sync.warnings)
                        }
                        is SyncResult.Failed -> failed(sync.error.message)
                        SyncResult.Cancelled -> ImportState.Idle
                    }
                },
                onFailure = { failed(it.message) },
            )
            // A new source whose import failed is not kept, so trying again adds no second row.
            if (end is ImportState.Failed) added?.let {
                if (isDefault) settings.setDefaultSource(-1L)
                scheduler.cancelSync(it.id)
                sources.deleteSource(it)
            }
            _state.value = end
        }
    }

    /** The saved row of a source, as an import left it. */
    suspend fun source(id: Long): SourceEntity? = sourceDao.getById(id)

    /** Stops the running import; the source stays saved with what was imported so far. */
    fun cancel() {
        job?.cancel()
        job = null
        _state.value = ImportState.Idle
    }

    /** Back to Idle after a finished or failed import, so the next one can be shown from the start. */
    fun reset() {
        if (_state.value != ImportState.Running) _state.value = ImportState.Idle
    }

    private fun failed(message: String?) =
        ImportState.Failed(SetupFailure(classifySyncFailure(message, false), message))

    private fun optional(value: String): String? = value.trim().ifEmpty { null }

    private fun hostOf(url: String): String = runCatching { java.net.URI(url).host }.getOrNull() ?: url
}

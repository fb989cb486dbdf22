package tv.own.owntv.features.setup

import android.util.Log
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tv.own.owntv.core.companion.CompanionController
import tv.own.owntv.core.companion.CompanionPayload
import tv.own.owntv.core.companion.CompanionServerState
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.profile.ProfileManager
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.core.setup.SourceImporter.ImportState
import tv.own.owntv.core.sync.SyncPhase
import tv.own.owntv.core.sync.SyncScopeChoice

/**
 * The first-run wizard's and the add-source form's state: hands the form's values to the
 * [SourceImporter], follows its import, and once a source is in, imports the guide its provider
 * offers in the background ([appScope], so leaving the wizard does not stop it).
 */
class SetupViewModel(
    private val importer: SourceImporter,
    private val epgRepository: EpgRepository,
    private val epgSources: EpgSourceStore,
    private val companion: CompanionController,
    private val appScope: CoroutineScope,
    private val profileManager: ProfileManager,
    private val profileDao: ProfileDao,
) : ViewModel() {
    val state: StateFlow<ImportState> = importer.state
    val progress: StateFlow<Map<SyncPhase, Int>> = importer.progress

    /** The source being edited; null while a new one is added. */
    var editing: SourceEntity? = null

    val companionState: StateFlow<CompanionServerState> = companion.state
    val companionPayloads: Flow<CompanionPayload> = companion.payloads

    private val _remotePayload = MutableStateFlow<CompanionPayload?>(null)

    /** The last source sent from the phone, until the form has taken it. */
    val remotePayload: StateFlow<CompanionPayload?> = _remotePayload.asStateFlow()

    fun startCompanion(port: Int) = companion.start(port)

    fun stopCompanion() = companion.stop()

    fun onPayloadReceived(payload: CompanionPayload) {
        _remotePayload.value = payload
    }

    fun consumeRemotePayload() {
        _remotePayload.value = null
    }

    /** Creates the first profile and makes it the active one. */
    fun createProfile(name: String, defaultName: String, onCreated: () -> Unit) {
        appScope.launch {
            val id = profileManager.create(name.trim(), 0, false, null, defaultName)
            profileDao.getById(id)?.let { profileManager.switchTo(it.id) }
            onCreated()
        }
    }

    // The form's callbacks, in the order AddSourceScreen hands their values on.
    fun startXtream(
        name: String, server: String, username: String, password: String, epgUrl: String, userAgent: String,
        referer: String, autoRefresh: PlaylistRefresh, syncLive: SyncScopeChoice,
        syncMovies: SyncScopeChoice, syncSeries: SyncScopeChoice, isDefault: Boolean, preferHls: Boolean,
    ) = importer.importXtream(
        name, server, username, password, epgUrl, userAgent, referer, syncLive, syncMovies, syncSeries,
        isDefault, preferHls, editing, autoRefresh,
    )

    fun startM3u(
        name: String, m3uUrl: String, epgUrl: String, userAgent: String, referer: String,
        autoRefresh: PlaylistRefresh, isDefault: Boolean,
    ) = importer.importM3u(name, m3uUrl, epgUrl, userAgent, referer, isDefault, editing, autoRefresh)

    fun startStalker(
        name: String, portalUrl: String, mac: String, deviceId: String, deviceId2: String, deviceSignature: String,
        userAgent: String, epgUrl: String, referer: String, autoRefresh: PlaylistRefresh,
        isDefault: Boolean, syncLive: SyncScopeChoice, syncVod: SyncScopeChoice, syncSeries: SyncScopeChoice,
    ) = importer.importStalker(
        name, portalUrl, mac, deviceId, deviceId2, deviceSignature, userAgent, epgUrl, referer, isDefault,
        syncLive, syncVod, syncSeries, editing, autoRefresh,
    )

    /** Panel login: an Xtream account on the server picked from the panel's list. */
    fun startPanelXtream(name: String, url: String, username: String, password: String, userAgent: String) =
        importer.importXtream(
            name, url, username, password, "", userAgent, "", SyncScopeChoice.Now, SyncScopeChoice.Now,
            SyncScopeChoice.Now, isDefault = true, preferHls = false,
        )

    fun reset() = importer.reset()

    fun cancelImport() = importer.cancel()

    /** Leaves a finished import: its guide follows in the background, then [onDone] gets the source. */
    fun finish(onDone: (Long) -> Unit) = finish(true, onDone)

    /** As [finish]; without [withGuide] the caller asks the user about the guide itself. */
    fun finish(withGuide: Boolean, onDone: (Long) -> Unit) {
        val id = (state.value as? ImportState.Success)?.sourceId ?: -1L
        if (id >= 0 && withGuide) importGuide(id)
        importer.reset()
        onDone(id)
    }

    /** Leaves a running import: it goes on in the background and imports its guide when it succeeds. */
    fun continueInBackground(onDone: (Long) -> Unit) {
        appScope.launch {
            val end = state.first { it !is ImportState.Running }
            // The import ended out of sight: the next playlist add starts afresh, not on its Done.
            importer.reset()
            if (end is ImportState.Success) importGuide(end.sourceId)
        }
        onDone(-1L)
    }

    private fun importGuide(sourceId: Long) {
        appScope.launch {
            val source = importer.source(sourceId) ?: return@launch
            for (url in epgRepository.guideUrls(source).filter { it.startsWith("http") }) {
                val feed = epgSources.ensure(source.name, url, source.userAgent)
                val error = try {
                    epgRepository.refreshUrl(feed.id, url, source.userAgent) { _, _ -> }
                    null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("SetupViewModel", "guide import failed for source $sourceId", e)
                    e.message ?: "unknown"
                }
                epgSources.setSynced(feed.id, System.currentTimeMillis(), error)
            }
        }
    }
}

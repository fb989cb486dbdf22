package tv.own.owntv.core.download

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.live.WatchSession
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.settings.SettingsRepository

/**
 * "One stream — your download or your viewing?" — for playlists with ONE allowed
 * connection, starting to watch while downloading hits the provider's limit. This guard
 * watches [WatchSession] and, when watching starts on a source with a running download:
 *   • KEEP — leave it alone;
 *   • PAUSE — silently pause the download;
 *   • ASK — pause it, but throw up [prompt]: resume now, or keep watching the
 *     channel (the download stays paused).
 *
 * The number of connections we get from [SourceDao.getById]; the choice comes from
 * [SettingsRepository] and covers the whole app.
 */
class DownloadWatchGuard(
    private val watchSession: WatchSession,
    private val downloadDao: DownloadDao,
    private val sourceDao: SourceDao,
    private val engine: DownloadEngine,
    private val manager: DownloadManager,
    private val settings: SettingsRepository,
) {
    /** ASK prompt: the paused downloads can be resumed now, or keep watching. */
    data class Prompt(
        val sourceId: Long,
        val playlistName: String,
        internal val downloadIds: List<Long>,
    )

    /**
     * SupervisorJob keeps a failing answer() launch from cancelling the watch collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Null while no prompt is shown; set exactly when the prompt appears. */
    private val _prompt = MutableStateFlow<Prompt?>(null)
    val prompt: StateFlow<Prompt?> = _prompt.asStateFlow()

    init {
        scope.launch {
            // Only sources that newly appeared in the watching set are handled.
            var prev = emptySet<Long>()
            watchSession.watching.collect { now ->
                (now - prev).forEach { onWatchStarted(it) }
                prev = now
            }
        }
    }

    fun holdsOnlyStream(sourceId: Long): Boolean =
        sourceId in engine.singleStreamBusy.value

    /** User's response to the ASK prompt. */
    fun answer(watch: Boolean, remember: Boolean) {
        val p = _prompt.value ?: return
        // Cleared before the launch so a repeated call returns early and cannot resume the
        // downloads or write the setting twice.
        _prompt.value = null
        scope.launch {
            if (remember) {
                settings.setDownloadWatchChoice(
                    // Preferring to watch means pausing downloads from now on.
                    if (watch) SettingsRepository.DownloadWatchChoice.PAUSE
                    else SettingsRepository.DownloadWatchChoice.KEEP,
                )
            }
            // Choosing to watch needs no action here because the downloads were already paused.
            if (!watch) p.downloadIds.forEach { manager.resumeNow(it) }
        }
    }

    private suspend fun onWatchStarted(sourceId: Long) {
        if (sourceId !in engine.singleStreamBusy.value) return  // no download — no problem
        val source = sourceDao.getById(sourceId) ?: return
        if (source.maxConnections != 1) return                   // profile allows 2+ connections
        val choice = settings.downloadWatchChoice.first()
        if (choice == SettingsRepository.DownloadWatchChoice.KEEP) return

        // If no download of this source is running, nothing is paused and no prompt is shown.
        val running = downloadDao.byStatus(DownloadStatus.RUNNING)
            .filter { engine.sourceIdOf(it) == sourceId }
        if (running.isEmpty()) return
        // Pause the downloads so the viewer gets the connection.
        running.forEach { manager.pauseForWatching(it.id) }
        if (choice == SettingsRepository.DownloadWatchChoice.ASK) {
            // Set only after pausing, so ASK already holds the connection while the user decides.
            // A newer prompt replaces an unanswered one, and that earlier one's downloads stay
            // paused.
            _prompt.value = Prompt(sourceId, source.name, running.map { it.id })
        }
    }
}

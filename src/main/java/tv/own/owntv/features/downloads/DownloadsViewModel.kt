/*
 * Turns the active profile's download rows into state flows for the downloads screen and forwards
 * row actions to the download manager. The chain starts at the profile id: downloads feeds
 * byState, details and storage, so a change in the download list refreshes all three. Every flow
 * starts eagerly in viewModelScope, so each holds its empty or null start value until the first
 * rows arrive. play reads details.value for the poster, so it uses whatever details have loaded by
 * then.
 */
package tv.own.owntv.features.downloads

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.content.AdultCategoryClassifier
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.download.DownloadActivityTracker
import tv.own.owntv.core.download.DownloadManager
import tv.own.owntv.core.download.DownloadStorageInfo
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.player.ExternalPlayerLauncher
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.player.MediaMeta
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlaylistItem

/**
 * Paused and failed are the two statuses in this set, and membership is a plain set lookup.
 */
internal val RESUMABLE = setOf(DownloadStatus.PAUSED, DownloadStatus.FAILED)

/** What the downloads page shows beside a row: the poster and the item's text. */
data class DownloadDetails(
    val posterUrl: String?,
    val plot: String?,
    val categoryId: Long?,
    val seriesId: Long?,
)

/** The downloads page: the active profile's downloads by state, their details and the storage. */
@OptIn(ExperimentalCoroutinesApi::class)
class DownloadsViewModel(
    private val context: Context,
    val downloadDao: DownloadDao,
    private val movieDao: MovieDao,
    private val seriesDao: SeriesDao,
    private val categoryDao: CategoryDao,
    val profileDao: ProfileDao,
    val customize: CustomizationStore,
    private val settings: SettingsRepository,
    private val manager: DownloadManager,
    private val player: OwnTVPlayer,
    private val externalPlayer: ExternalPlayerLauncher,
    private val subtitles: SubtitleController,
    private val metadata: MetadataRepository,
    private val activity: DownloadActivityTracker,
) : ViewModel() {

    /** The profile's downloads, hidden and (for kids) adult items left out, newest first. */
    val downloads: StateFlow<List<DownloadEntity>> = settings.activeProfileId
        .flatMapLatest { pid -> flow { transformDownloads(this, pid) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The same rows by state: running, queued, paused, failed, completed. */
    val byState: StateFlow<Map<DownloadStatus, List<DownloadEntity>>> = downloads
        .map { rows -> DownloadStatus.entries.associateWith { s -> rows.filter { it.status == s } }.filterValues { it.isNotEmpty() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // Values are nullable, so the map can hold a null for a row whose item was not found. The same
    // map is passed to loadDetails on every new list, so entries outlive single emissions.
    private val detailsCache = HashMap<Long, DownloadDetails?>()

    // Keyed by download id and empty until the first list has been through loadDetails, so a row
    // read before then has no poster.
    val details: StateFlow<Map<Long, DownloadDetails>> = downloads
        .map { loadDetails(it, detailsCache) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // Recomputed whenever the list or the download root changes. The lambda's value is
    // manager.storageInfo(), so the figures are read fresh after each change, and the flow stays
    // null until both sources have emitted.
    val storage: StateFlow<DownloadStorageInfo?> = combine(downloads, settings.downloadRoot) { rows, root ->
        storageCombine(rows, root)
        manager.storageInfo()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Live byte counts of the running downloads. */
    val active: StateFlow<List<DownloadActivityTracker.ActiveDownload>> = activity.active

    // Each action runs in viewModelScope, so the call returns at once and the work is cancelled
    // with the view model.
    fun pause(id: Long) { viewModelScope.launch { manager.pause(id) } }

    fun resume(id: Long) { viewModelScope.launch { manager.resumeNow(id) } }

    fun retry(id: Long) { viewModelScope.launch { manager.retry(id) } }

    fun delete(id: Long) { viewModelScope.launch { manager.delete(id) } }

    /** Plays a finished download from its file, in the external player when that is chosen. */
    fun play(e: DownloadEntity) {
        // Rows in any other state are ignored silently.
        if (e.status != DownloadStatus.COMPLETED) return
        viewModelScope.launch {
            val uri = Uri.fromFile(File(e.filePath)).toString()
            val external = externalPlayerOn(settings.externalPlayerMovies.first(), settings.externalPlayerSeries.first())
            // Episodes follow the series setting and every other type follows the movie setting.
            val wanted = if (e.mediaType == MediaType.EPISODE) settings.externalPlayerSeries.first() else settings.externalPlayerMovies.first()
            // The external player is used only when both checks pass and launch reports success.
            // For example, if an episode with the series setting on fails to launch, playback
            // falls through to the built-in player.
            if (external && wanted && externalPlayer.launch(uri, e.title)) return@launch
            // The poster comes from the loaded details map, and is null when this row's details
            // have not arrived.
            player.load(PlaylistItem(uri, MediaMeta(title = e.title, logoUrl = details.value[e.id]?.posterUrl)))
        }
    }

    // Episodes prefer their own poster and plot and fall back to the series' values, while
    // category and series id come from the series. Every other type is read as a movie with no
    // series id. The result is null when the item row is missing.
    internal suspend fun lookUp(e: DownloadEntity): DownloadDetails? = when (e.mediaType) {
        MediaType.EPISODE -> seriesDao.getEpisodeById(e.itemId)?.let { ep ->
            val show = seriesDao.getSeriesById(ep.seriesId)
            DownloadDetails(ep.posterUrl ?: show?.posterUrl, ep.plot ?: show?.plot, show?.categoryId, ep.seriesId)
        }
        else -> movieDao.getById(e.itemId)?.let { DownloadDetails(it.posterUrl, it.plot, it.categoryId, null) }
    }

    /** Hidden in its library (the movie, or the episode's series), or adult on a kids profile. */
    internal suspend fun isHidden(
        e: DownloadEntity,
        hiddenMovies: SectionCustomizations,
        hiddenSeries: SectionCustomizations,
        isKids: Boolean,
    ): Boolean {
        val d = lookUp(e)
        val hidden = when (e.mediaType) {
            // The key is the enum's string form, a colon and the id. An episode with no details or
            // no series counts as not hidden.
            MediaType.EPISODE -> d?.seriesId?.let { hiddenSeries.hiddenItems.containsKey("${MediaType.SERIES}:$it") } == true
            else -> hiddenMovies.hiddenItems.containsKey("${MediaType.MOVIE}:${e.itemId}")
        }
        // && binds tighter than ||, so a row is hidden in its library, or it is adult on a kids
        // profile. The category name is null when the details or the category are missing.
        return hidden || isKids && AdultCategoryClassifier.isAdult(d?.categoryId?.let { categoryDao.getById(it)?.name })
    }
}

package tv.own.owntv.core.subtitles

import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import tv.own.owntv.core.database.dao.LinkedSubtitle
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.storage.MediaTarget
import tv.own.owntv.player.OwnTVPlayer

/**
 * Subtitles of what the main player plays: the item's [context] (profile, content, search title),
 * searching and applying service subtitles, local files, and the timing shift. The subtitle to
 * show, with its offset, is [active].
 */
class SubtitleController(
    private val subtitleRepository: SubtitleRepository,
    private val accountManager: OpenSubtitlesAccountManager,
    private val settingsRepository: SettingsRepository,
    private val player: OwnTVPlayer,
) {
    /** The playing movie or episode; [file] is the local copy when it plays from a download. */
    data class Context(
        val profileId: Long,
        val mediaType: String,
        val mediaId: Long,
        val contentKey: String,
        val title: String,
        val file: File? = null,
    ) {
        companion object {
            val NONE = Context(-1L, "", 0L, "", "")
        }
    }

    /** The subtitle shown: its file, key and offset, and its [label] (the release or the file's name). */
    data class Active(val file: File, val subtitleKey: String, val offsetMs: Int, val label: String)

    private val _context = MutableStateFlow(Context.NONE)
    val context: StateFlow<Context> = _context.asStateFlow()
    private val _active = MutableStateFlow<Active?>(null)
    val active: StateFlow<Active?> = _active.asStateFlow()
    private val _quota = MutableStateFlow<SubtitleRepository.Quota?>(null)
    val quota: StateFlow<SubtitleRepository.Quota?> = _quota.asStateFlow()

    /** The service refused the stored session, so a sign-in is asked for again. */
    val sessionExpired: Boolean get() = accountManager.account.value.sessionExpired

    /** The player the subtitles belong to; only the main player is attached. */
    var attachedPlayer: OwnTVPlayer? = null
        private set

    fun attach(player: OwnTVPlayer) {
        attachedPlayer = player
    }

    fun clear() {
        _context.value = Context.NONE
        _active.value = null
    }

    fun setMovie(profileId: Long, movie: MovieEntity, file: File? = null) =
        select(Context(profileId, "MOVIE", movie.id, "movie:${movie.id}", movie.name, file))

    fun setEpisode(profileId: Long, show: SeriesEntity, episode: EpisodeEntity, parentTmdbId: Int?) = select(
        Context(
            profileId, "EPISODE", episode.id, "episode:${episode.id}",
            "${show.name} " + "S%02dE%02d".format(episode.seasonNumber, episode.episodeNumber),
        ),
    )

    private fun select(target: Context) {
        _context.value = target
        _active.value = null
    }

    private fun current(): Context = _context.value.takeIf { it != Context.NONE } ?: throw NoCurrentItemException()

    /**
     * Languages from the settings (Auto: the app's language) unless [allLanguages] or the filter is
     * off; the item's hash when it is a local file.
     */
    suspend fun search(query: String, allLanguages: Boolean): List<SubtitleHit> {
        val target = current()
        if (!accountManager.account.value.signedIn) throw SubtitleServiceException(401, "Not signed in")
        val languages = if (allLanguages || !settingsRepository.subSearchFilterEnabled.first()) emptyList()
        else settingsRepository.subSearchLanguages.first().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { listOf(Locale.getDefault().language) }
        return subtitleRepository.search(query, languages, MovieHash.compute(target.file?.let(::MediaTarget)))
    }

    /** Downloads (or reuses) [hit], links it to the item and shows it. An expired session signs out. */
    suspend fun apply(hit: SubtitleHit, query: String) {
        val target = current()
        val token = accountManager.account.value.token ?: throw SubtitleServiceException(401, "Not signed in")
        val (cache, quota) = try {
            subtitleRepository.download(hit, token)
        } catch (e: SubtitleServiceException) {
            if (e.sessionExpired) accountManager.markExpired()
            throw e
        }
        quota?.let { _quota.value = it }
        val key = "os:${hit.fileId}"
        subtitleRepository.link(target, cache, key, hit.language, hit.release, query)
        show(target, File(cache.localFile), key, hit.release.ifBlank { hit.fileName })
    }

    /** Loads a subtitle file from the device for the playing item. */
    suspend fun applyLocal(file: File) {
        val target = current()
        val cache = subtitleRepository.importLocal(file)
        // Keyed by the file's own name, so loading it again finds its timing offset.
        val key = "local:${file.name}"
        subtitleRepository.link(target, cache, key, null, file.nameWithoutExtension, null)
        show(target, File(cache.localFile), key, file.nameWithoutExtension)
    }

    /** Shows again the subtitle the profile chose for the playing item before, while its file is kept. */
    suspend fun restore() {
        val target = _context.value.takeIf { it != Context.NONE && _active.value == null } ?: return
        val chosen = subtitleRepository.chosen(target) ?: return
        show(target, File(chosen.localFile!!), chosen.subtitleKey, chosen.releaseLabel ?: chosen.fileName.orEmpty())
    }

    private suspend fun show(target: Context, file: File, key: String, label: String) {
        _active.value = Active(file, key, subtitleRepository.timingOffset(target, key), label)
        attachedPlayer?.showExternalSubtitle(file, _active.value!!.offsetMs, label)
    }

    /** Moves the shown subtitle by [deltaMs]; the offset is kept per profile, item and subtitle. */
    suspend fun shift(deltaMs: Int) {
        val shown = _active.value ?: return
        val offset = shown.offsetMs + deltaMs
        subtitleRepository.setTimingOffset(current(), shown.subtitleKey, offset)
        _active.value = shown.copy(offsetMs = offset)
        attachedPlayer?.showExternalSubtitle(shown.file, offset, shown.label)
    }

    suspend fun saved(mediaType: String): List<LinkedSubtitle> =
        subtitleRepository.saved(settingsRepository.activeProfileIdNow(), mediaType)

    suspend fun delete(saved: LinkedSubtitle) {
        val cacheId = saved.subtitleCacheId ?: return
        subtitleRepository.delete(settingsRepository.activeProfileIdNow(), cacheId)
        if (_active.value?.subtitleKey == saved.subtitleKey) _active.value = null
    }

    /** Deletes the profile's saved subtitles of movies and episodes. */
    suspend fun deleteAll() {
        val profileId = settingsRepository.activeProfileIdNow()
        for (mediaType in listOf("MOVIE", "EPISODE")) subtitleRepository.deleteType(profileId, mediaType)
        _active.value = null
    }
}

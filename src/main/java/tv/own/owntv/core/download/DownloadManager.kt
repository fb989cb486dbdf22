package tv.own.owntv.core.download

import android.content.Context
import android.os.Environment
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.model.DownloadReason
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.storage.MediaTarget
import tv.own.owntv.core.storage.StorageAccess

/**
 * The downloads a profile asked for: queues movies and episodes, and pauses, resumes, retries and
 * deletes them. Each queued download runs in a [DownloadWorker].
 */
class DownloadManager(
    private val context: Context,
    private val downloadDao: DownloadDao,
    private val engine: DownloadEngine,
    private val settings: SettingsRepository,
) {
    fun observe(profileId: Long): Flow<List<DownloadEntity>> = downloadDao.observeForProfile(profileId)

    suspend fun enqueueMovie(profileId: Long, movie: MovieEntity): Long =
        enqueue(profileId, MediaType.MOVIE, movie.id, movie.name, movie.containerExt)

    suspend fun enqueueEpisode(profileId: Long, series: SeriesEntity, episode: EpisodeEntity): Long {
        val code = "S%02dE%02d".format(episode.seasonNumber, episode.episodeNumber)
        val title = listOfNotNull(series.name, code, episode.title).joinToString(" ")
        return enqueue(profileId, MediaType.EPISODE, episode.id, title, episode.containerExt)
    }

    /** An item already queued or kept for this profile is not queued twice. */
    private suspend fun enqueue(profileId: Long, type: MediaType, itemId: Long, title: String, ext: String?): Long {
        downloadDao.observeForProfile(profileId).first()
            .firstOrNull { it.mediaType == type && it.itemId == itemId }
            ?.let { return it.id }
        val name = "${StorageAccess.sanitize(title)}-$itemId.${ext?.takeIf { it.isNotBlank() } ?: "ts"}"
        val id = downloadDao.upsert(
            DownloadEntity(
                profileId = profileId,
                mediaType = type,
                itemId = itemId,
                title = title,
                filePath = File(downloadDir(), name).absolutePath,
            ),
        )
        start(id)
        return id
    }

    suspend fun pause(id: Long) = halt(id, null)

    /** Pauses [id] so that a viewer gets the account's only connection. */
    suspend fun pauseForWatching(id: Long) = halt(id, DownloadReason.PAUSED_FOR_WATCHING)

    /** Puts a paused or failed download back in the queue. */
    suspend fun resumeNow(id: Long) {
        val row = downloadDao.getById(id) ?: return
        if (row.status == DownloadStatus.COMPLETED) return
        downloadDao.upsert(row.copy(status = DownloadStatus.QUEUED, error = null, reason = null, httpCode = null))
        start(id)
    }

    suspend fun retry(id: Long) = resumeNow(id)

    /** Stops the download and removes its row and its file. */
    suspend fun delete(id: Long) {
        val row = downloadDao.getById(id) ?: return
        engine.stop(id)
        DownloadWorker.cancel(context, id)
        File(row.filePath).delete()
        downloadDao.delete(id)
    }

    /** Free and total space where new downloads go. */
    suspend fun storageInfo(): DownloadStorageInfo {
        val chosen = settings.downloadRoot.first()
        val dir = downloadDir()
        return DownloadStorageInfo(dir.usableSpace, dir.totalSpace, chosen.isNotEmpty() && dir.absolutePath != chosen)
    }

    /** The folder chosen in settings when it can be written, else the app's own movies folder. */
    private suspend fun downloadDir(): File {
        val chosen = settings.downloadRoot.first()
        if (chosen.isNotEmpty()) {
            val dir = File(chosen)
            if (dir.mkdirs() || dir.isDirectory && dir.canWrite()) return dir
        }
        return (context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: File(context.filesDir, "downloads"))
            .also { it.mkdirs() }
    }

    private suspend fun halt(id: Long, reason: DownloadReason?) {
        engine.stop(id)
        DownloadWorker.cancel(context, id)
        val row = downloadDao.getById(id) ?: return
        if (row.status == DownloadStatus.COMPLETED) return
        downloadDao.updateProgress(
            id, DownloadStatus.PAUSED, DownloadResume.bytesOnDisk(MediaTarget(File(row.filePath)), row.downloadedBytes),
            row.totalBytes, System.currentTimeMillis(), null, reason,
        )
    }

    private suspend fun start(id: Long) {
        DownloadWorker.enqueue(context, id, settings.downloadsWifiOnly.first())
    }
}

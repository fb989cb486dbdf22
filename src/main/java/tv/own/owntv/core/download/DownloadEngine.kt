/*
 * Drives a single download from its database row to bytes on disk. runDownload registers its
 * coroutine Job so stop can cancel it, resolves the item's URL, headers and source, marks
 * one-connection sources busy, probes the total size and computes a resume offset. It then hands
 * the work to runBlocks with a callback that feeds the tracker and the caller. Cancellation puts
 * the row back to QUEUED, an IOException marks it FAILED, and the finally block clears the job,
 * the tracker entry and the busy mark.
 */
package tv.own.owntv.core.download

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.DownloadReason
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.network.StreamHeaders
import tv.own.owntv.core.stalker.StreamUrlResolver
import tv.own.owntv.core.storage.MediaTarget

/**
 * Fetches one download's file: resolves its stream, asks the server for the size and hands the
 * blocks to [runBlocks]. A failure is written to the row with its reason.
 */
class DownloadEngine(
    val downloadDao: DownloadDao,
    private val movieDao: MovieDao,
    private val seriesDao: SeriesDao,
    private val sourceDao: SourceDao,
    private val urlResolver: StreamUrlResolver,
    private val client: OkHttpClient,
    private val tracker: DownloadActivityTracker,
) {
    /** A download's playable URL, its request headers and the account it uses. */
    data class Resolved(
        val url: String,
        val headers: Map<String, String>,
        val sourceId: Long,
        val maxConnections: Int,
    )

    /**
     * Source ids held by a download on an account limited to one connection; added in runDownload
     * and removed in its finally block.
     */
    private val _singleStreamBusy = MutableStateFlow<Set<Long>>(emptySet())

    /** Sources with one allowed connection that a running download holds. */
    val singleStreamBusy: StateFlow<Set<Long>> = _singleStreamBusy.asStateFlow()

    /**
     * Running jobs by download id, written by runDownload and read by stop from other coroutines.
     */
    private val jobs = ConcurrentHashMap<Long, Job>()

    /**
     * Episodes reach their source through their series; any other media type is looked up as a
     * movie. Null when a row is missing.
     */
    suspend fun sourceIdOf(entity: DownloadEntity): Long? = when (entity.mediaType) {
        MediaType.EPISODE -> seriesDao.getEpisodeById(entity.itemId)?.let { seriesDao.getSeriesById(it.seriesId)?.sourceId }
        else -> movieDao.getById(entity.itemId)?.sourceId
    }

    /** Connections a download may open: the account's limit, else [ConnectionRamp.MAX_CONNECTIONS]. */
    fun connectionCap(resolved: Resolved): Int =
        if (resolved.maxConnections > 0) resolved.maxConnections else ConnectionRamp.MAX_CONNECTIONS

    /** Stops the running download [id], if any, and waits until it has ended. */
    suspend fun stop(id: Long) {
        // Does nothing when id is not running. cancelAndJoin waits for runDownload's catch and
        // finally blocks, so a caller's later status write lands after the engine's QUEUED write.
        jobs[id]?.cancelAndJoin()
    }

    /**
     * Returns quietly when the row is gone. The caller's context must hold a Job, since it is
     * registered for stop.
     */
    suspend fun runDownload(id: Long, report: (DownloadProgress) -> Unit) {
        val entity = downloadDao.getById(id) ?: return
        val target = MediaTarget(File(entity.filePath))
        var sourceId: Long? = null
        jobs[id] = currentCoroutineContext()[Job]!!
        try {
            val resolved = resolve(entity)
            sourceId = resolved.sourceId
            // Only a limit of exactly 1 marks the source busy; 0 means no limit, as connectionCap
            // shows.
            if (resolved.maxConnections == 1) _singleStreamBusy.update { it + resolved.sourceId }
            // sizeOf blocks on the network, so it runs on the IO dispatcher.
            val total = withContext(Dispatchers.IO) { sizeOf(resolved) }
            // A file on disk larger than the server's total is not resumed; e.g. 5 MB on disk with
            // a 4 MB total gives offset 0.
            val existing = DownloadResume.resumeOffset(target).let { if (it > total) 0L else it }
            runBlocks(existing, this, id, total, target, entity, resolved) {
                tracker.report(it)
                report(it)
            }
        } catch (c: CancellationException) {
            // Stopped from outside: the row waits again unless the stopper writes another status.
            withContext(NonCancellable) {
                // NonCancellable lets this write finish although the coroutine is cancelled; the
                // byte count is what is actually on disk.
                downloadDao.updateProgress(
                    id, DownloadStatus.QUEUED, DownloadResume.bytesOnDisk(target, 0L), entity.totalBytes,
                    System.currentTimeMillis(), null, null,
                )
            }
            // Rethrown so the cancellation reaches the caller's coroutine.
            throw c
        } catch (e: IOException) {
            // A DownloadFailure keeps its reason and HTTP code; any other I/O error is wrapped
            // with a reason from DownloadReasons.ofError.
            val failure = e as? DownloadFailure ?: DownloadFailure(DownloadReasons.ofError(e))
            // Re-reads the row so fields changed during the run are kept, falling back to the copy
            // loaded at start.
            downloadDao.upsert(
                (downloadDao.getById(id) ?: entity).copy(
                    status = DownloadStatus.FAILED,
                    downloadedBytes = DownloadResume.bytesOnDisk(target, 0L),
                    updatedAt = System.currentTimeMillis(),
                    error = e.message,
                    reason = failure.reason,
                    httpCode = failure.httpCode,
                ),
            )
        } finally {
            // Runs on success, failure and cancellation alike.
            jobs.remove(id)
            tracker.finish(id)
            // sourceId is set only after resolve succeeded, so a failed resolve leaves the busy
            // set untouched.
            sourceId?.let { s -> _singleStreamBusy.update { it - s } }
        }
    }

    /** One block [from, to) of the file; a 200 answer (range ignored) is cut to the block. */
    suspend fun fetchBlock(resolved: Resolved, from: Long, to: Long): ByteArray = withContext(Dispatchers.IO) {
        // The Range end is inclusive, so [from, to) is sent as from to to-1; e.g. from 0, to
        // 1048576 asks for bytes=0-1048575.
        client.newCall(request(resolved, "bytes=$from-${to - 1}")).execute().use { response ->
            if (!response.isSuccessful) throw DownloadFailure(DownloadReasons.ofHttp(response.code), response.code)
            val body = response.body ?: throw DownloadFailure(DownloadReason.CONNECTION_LOST)
            val source = body.source()
            // A success other than 206 carries the whole file from byte 0, so the first from bytes
            // are skipped.
            if (response.code != 206) source.skip(from)
            // Reads exactly to-from bytes; okio throws EOFException, an IOException, if the body
            // ends early.
            source.readByteArray(to - from)
        }
    }

    /**
     * Asks for the first byte only. The total is the part after '/' in Content-Range (e.g. bytes
     * 0-0/734003200 gives 734003200), else the body length of a full answer, else a failure.
     */
    private fun sizeOf(resolved: Resolved): Long =
        client.newCall(request(resolved, "bytes=0-0")).execute().use { response ->
            if (!response.isSuccessful) throw DownloadFailure(DownloadReasons.ofHttp(response.code), response.code)
            response.header("Content-Range")?.substringAfter('/')?.toLongOrNull()
                ?: response.body?.contentLength()?.takeIf { it >= 0 }
                ?: throw DownloadFailure(DownloadReason.HTTP_ERROR, response.code)
        }

    /**
     * The item's headers are set first, so the Range header replaces any Range among them.
     */
    private fun request(resolved: Resolved, range: String): Request =
        Request.Builder().url(resolved.url).apply {
            resolved.headers.forEach { (k, v) -> header(k, v) }
            header("Range", range)
        }.build()

    /**
     * Episodes use their own headers, else the series' headers, and pass their episode number to
     * the URL resolver; movies pass none. A missing episode, series, movie or source fails with
     * NOT_FOUND.
     */
    private suspend fun resolve(entity: DownloadEntity): Resolved {
        val url: String
        val headers: String?
        val sourceId: Long
        var episode: Int? = null
        if (entity.mediaType == MediaType.EPISODE) {
            val ep = seriesDao.getEpisodeById(entity.itemId) ?: throw DownloadFailure(DownloadReason.NOT_FOUND)
            val show = seriesDao.getSeriesById(ep.seriesId) ?: throw DownloadFailure(DownloadReason.NOT_FOUND)
            url = ep.streamUrl
            headers = ep.httpHeaders ?: show.httpHeaders
            sourceId = show.sourceId
            episode = ep.episodeNumber
        } else {
            val movie = movieDao.getById(entity.itemId) ?: throw DownloadFailure(DownloadReason.NOT_FOUND)
            url = movie.streamUrl
            headers = movie.httpHeaders
            sourceId = movie.sourceId
        }
        val source = sourceDao.getById(sourceId) ?: throw DownloadFailure(DownloadReason.NOT_FOUND)
        // Headers are stored encoded in the row and decoded here.
        return Resolved(
            urlResolver.resolve(source, url, isVod = true, episode = episode),
            StreamHeaders.decode(headers),
            sourceId,
            source.maxConnections,
        )
    }
}

/*
 * record() moves one row from SCHEDULED through RECORDING to an end state. It waits for the start,
 * opens the file, registers its coroutine in jobs so stop() can cancel it, and hands the resolved
 * URL to capture(). capture() chooses a path: DASH goes to captureDash, an HLS playlist is
 * reloaded in a loop, and anything else is copied raw. Each path reports the running byte count
 * through a callback that feeds bytes and the progress flow. end() writes the final status and
 * keeps the file only when it holds bytes. closeCutShort() applies the same rule to rows whose
 * capture died with the process.
 */
package tv.own.owntv.core.recording

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import tv.own.owntv.core.database.dao.RecordingDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.model.RecordingFailure
import tv.own.owntv.core.model.RecordingStatus
import tv.own.owntv.core.network.StreamHeaders
import tv.own.owntv.core.stalker.StreamUrlResolver
import tv.own.owntv.core.storage.StorageAccess

/**
 * Captures one recording's live stream to a file until its window ends: an HLS playlist is
 * followed segment by segment (AES-128 segments decrypted with [HlsAes]), a DASH manifest's chosen
 * tracks likewise into one MP4, any other stream is copied as it arrives. The row ends COMPLETED,
 * FAILED with its reason, or MISSED.
 */
class RecordingEngine(
    private val context: Context,
    private val recordingDao: RecordingDao,
    private val sourceDao: SourceDao,
    private val urlResolver: StreamUrlResolver,
    private val client: OkHttpClient,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * It is an IOException, so it leaves record() through the IOException branch, where failureOf
     * reads its reason.
     */
    private class Failed(val failure: RecordingFailure) : IOException(failure.name)

    /**
     * Holds one entry per capturing recording, replaced on each report and removed when record()
     * finishes.
     */
    private val _progress = MutableStateFlow<List<RecordingProgress>>(emptyList())

    /** The recordings capturing right now. */
    val progress: StateFlow<List<RecordingProgress>> = _progress.asStateFlow()

    /**
     * Maps a row id to the coroutine running its record(). stop() cancels through it, and
     * closeCutShort() skips ids found here.
     */
    private val jobs = ConcurrentHashMap<Long, Job>()

    /** The folder recordings are written to. */
    fun directory(): File = File(context.getExternalFilesDir(null) ?: context.filesDir, "recordings").also { it.mkdirs() }

    /** Ends the capture of [id] early; what was recorded is kept. The row is STOPPING until its file is closed. */
    suspend fun stop(id: Long) {
        // Returns when nothing runs for the id, including a record() still waiting for its start
        // time, since it registers only afterwards.
        val job = jobs[id] ?: return
        // Copies the row's other fields and changes only the status, so the UI shows STOPPING
        // until cancelAndJoin returns.
        recordingDao.getById(id)?.let { recordingDao.updateProgress(id, RecordingStatus.STOPPING, it.failure, it.bytes, it.filePath, null, null, clock()) }
        job.cancelAndJoin()
    }

    suspend fun record(id: Long) {
        val rec = recordingDao.getById(id) ?: return
        // A row that is already recording or finished is left alone.
        if (rec.status != RecordingStatus.SCHEDULED) return
        val now = clock()
        // A row found missed before any waiting is marked MISSED with no file.
        if (RecordingSchedule.hasBeenMissed(rec, now)) {
            recordingDao.updateProgress(id, RecordingStatus.MISSED, RecordingFailure.UNKNOWN, 0L, null, null, now, now)
            return
        }
        if (rec.startMs > now) delay(rec.startMs - now)
        // The type is guessed from the URL alone, since no response exists yet. The id in the name
        // keeps two recordings with the same title apart.
        val file = File(directory(), "${StorageAccess.sanitize(rec.title)}-$id.${if (DashManifest.isDash(rec.streamUrl, null)) "mp4" else "ts"}")
        val startedAt = clock()
        var bytes = 0L
        recordingDao.updateProgress(id, RecordingStatus.RECORDING, RecordingFailure.NONE, 0L, file.path, startedAt, null, startedAt)
        // Registered only after the row is RECORDING, so stop() never cancels the initial delay.
        jobs[id] = currentCoroutineContext()[Job]!!
        // Keeps the last byte count in bytes for the end status, and swaps this id's entry in the
        // progress list.
        val report = { written: Long ->
            bytes = written
            val entry = RecordingProgress(id, rec.title, rec.channelName, written, startedAt, rec.stopMs)
            _progress.update { list -> list.filterNot { it.id == id } + entry }
        }
        try {
            val source = sourceDao.getById(rec.sourceId) ?: throw Failed(RecordingFailure.CHANNEL_GONE)
            val url = urlResolver.resolve(source, rec.streamUrl)
            withContext(Dispatchers.IO) {
                file.outputStream().use { out -> capture(url, StreamHeaders.decode(rec.httpHeaders), rec.stopMs, out, report) }
            }
            // A capture that returns with nothing written counts as an unavailable stream.
            end(id, if (bytes > 0) RecordingStatus.COMPLETED else RecordingStatus.FAILED,
                if (bytes > 0) RecordingFailure.NONE else RecordingFailure.STREAM_UNAVAILABLE, bytes, file)
        } catch (c: CancellationException) {
            // NonCancellable lets the final database write finish inside a cancelled coroutine. A
            // stop() that has written bytes ends COMPLETED.
            withContext(NonCancellable) {
                end(id, if (bytes > 0) RecordingStatus.COMPLETED else RecordingStatus.FAILED,
                    if (bytes > 0) RecordingFailure.NONE else RecordingFailure.UNKNOWN, bytes, file)
            }
            // Rethrown so cancellation still reaches the caller.
            throw c
        } catch (e: IOException) {
            end(id, RecordingStatus.FAILED, failureOf(e), bytes, file)
        } finally {
            // Runs on every outcome, so stop() and the progress list never see a finished id.
            jobs.remove(id)
            _progress.update { list -> list.filterNot { it.id == id } }
        }
    }

    /**
     * Closes a recording left RUNNING or STOPPING by a capture that ended with the app or the device: it keeps what
     * its file holds, and fails with none. One that this engine captures now is left as it is.
     */
    suspend fun closeCutShort(rec: RecordingEntity) {
        // A recording this engine is still capturing is not touched.
        if (jobs.containsKey(rec.id)) return
        val file = File(rec.filePath.orEmpty())
        val bytes = if (file.isFile) file.length() else 0L
        end(rec.id, if (bytes > 0) RecordingStatus.COMPLETED else RecordingStatus.FAILED,
            if (bytes > 0) RecordingFailure.NONE else RecordingFailure.UNKNOWN, bytes, file)
    }

    private suspend fun end(id: Long, status: RecordingStatus, failure: RecordingFailure, bytes: Long, file: File) {
        val now = clock()
        // The path is cleared and the empty file deleted when nothing was written.
        recordingDao.updateProgress(id, status, failure, bytes, file.path.takeIf { bytes > 0 }, null, now, now)
        if (bytes == 0L) file.delete()
    }

    private suspend fun capture(url: String, headers: Map<String, String>, stopMs: Long, out: OutputStream, report: (Long) -> Unit) {
        var written = 0L
        get(url, headers).use { response ->
            val type = response.header("Content-Type").orEmpty()
            // The final request URL, after any redirects, is the base for relative segment URLs.
            // The returned body is the first manifest text.
            if (DashManifest.isDash(url, type)) return captureDash(response.request.url.toString(), response.body!!.string(), headers, stopMs, out, report)
            // Neither an mpegurl content type nor a .m3u8 path, so the body is treated as one
            // continuous stream.
            if (!type.contains("mpegurl", ignoreCase = true) && !url.substringBefore('?').endsWith(".m3u8")) {
                // A continuous stream (TS): copied as it arrives until the window ends.
                val input = response.body!!.byteStream()
                val buffer = ByteArray(64 * 1024)
                while (clock() < stopMs) {
                    currentCoroutineContext().ensureActive()
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    written += n
                    report(written)
                }
                return
            }
            // Same redirect rule as DASH: relative entries are resolved against where the playlist
            // was actually served from.
            var playlistUrl = response.request.url.toString()
            var text = response.body!!.string()
            // Key bytes cached by URI, so each key is fetched once per capture.
            val keys = HashMap<String, ByteArray>()
            // -1 lets every segment of the first playlist through, since sequence numbers start at
            // 0 or more.
            var last = -1L
            while (true) {
                // After a master playlist, the loop fetches the variant at once, with no delay.
                if (text.contains("#EXT-X-STREAM-INF")) {
                    // A master playlist: its first variant is recorded.
                    playlistUrl = java.net.URI(playlistUrl).resolve(text.lines().first { it.isNotBlank() && !it.startsWith("#") }.trim()).toString()
                } else {
                    val playlist = HlsMediaPlaylist.parse(text, playlistUrl)
                    for (segment in playlist.segments) {
                        // Sequence numbers, not URLs, decide what was already saved. A reloaded
                        // live playlist only adds segments after the last one written.
                        if (segment.sequence <= last) continue
                        if (clock() >= stopMs) return
                        var data = get(segment.url, headers).use { it.body!!.bytes() }
                        segment.key?.let { key ->
                            if (key.method != "AES-128" || key.uri == null) throw Failed(RecordingFailure.ENCRYPTED)
                            val secret = keys.getOrPut(key.uri) { get(key.uri, headers).use { it.body!!.bytes() } }
                            data = HlsAes.decrypt(data, secret, HlsAes.ivFor(segment))
                        }
                        out.write(data)
                        written += data.size
                        last = segment.sequence
                        report(written)
                    }
                    if (playlist.ended || clock() >= stopMs) return
                    // Waits half the target duration, capped by what is left of the window. A
                    // target of 6 gives 3000 ms.
                    delay(minOf(playlist.targetDurationSecs * 500L, stopMs - clock()).coerceAtLeast(0L))
                    if (clock() >= stopMs) return
                }
                // Also fetches the variant picked from a master playlist, because playlistUrl was
                // replaced above.
                text = get(playlistUrl, headers).use { it.body!!.string() }
            }
        }
    }

    /**
     * Follows a DASH manifest: the segments of its chosen tracks are fetched as they are listed until the window ends,
     * a live manifest read again as it changes. Separate video and audio tracks are joined into one file.
     */
    private suspend fun captureDash(manifestUrl: String, first: String, headers: Map<String, String>, stopMs: Long, out: OutputStream, report: (Long) -> Unit) {
        var text = first
        var written = 0L
        // Null until the first pass, then the time of the last manifest read, so numbered
        // templates list only the segments completed since then.
        var since: Long? = null
        // The track id given to the audio track when separate video and audio are joined.
        var audioId = 0
        // The combined init bytes, built on the first pass and prepended to the first write only.
        var head: ByteArray? = null
        // URLs already written, or skipped at a live start. Reloaded manifests that list them
        // again do not repeat them.
        val done = HashSet<String>()
        while (true) {
            // A manifest that fails to parse counts as an unavailable stream.
            val mpd = runCatching { DashManifest.parse(text, manifestUrl) }.getOrElse { throw Failed(RecordingFailure.STREAM_UNAVAILABLE) }
            if (mpd.protected) throw Failed(RecordingFailure.DRM_PROTECTED)
            val selection = mpd.selection()
            val tracks = selection.tracks.ifEmpty { throw Failed(RecordingFailure.STREAM_UNAVAILABLE) }
            // One track with no template or list is a plain URL. It is captured as an ordinary
            // stream by re-entering capture().
            val single = tracks.singleOrNull()?.segments as? DashSegments.Single
            if (single != null) return capture(single.url, headers, stopMs, out, report)
            val now = clock()
            val specs = tracks.map { mpd.segmentsAt(it, since, now) }
            // A live recording starts at the newest segment, however far back the manifest lists.
            if (since == null && mpd.dynamic) specs.forEach { done += it.urls.dropLast(1) }
            // Taken after segmentsAt used the previous value, so the next pass asks for the
            // segments completed from this moment on.
            since = now
            if (head == null) {
                // The init segments, written once, ahead of the first fragment.
                val inits = specs.map { spec -> spec.initialization?.let { url -> get(url, headers).use { it.body!!.bytes() } } ?: ByteArray(0) }
                // With two tracks, inits[0] is passed as the video movie and inits[1] as the audio
                // track. A track without an init URL contributes an empty array.
                head = if (!selection.needsMux) inits[0] else runCatching {
                    // The audio track is numbered one above the first track of inits[0]. Video
                    // track 1 gives audio 2, and joinInit records 3 as the next free id.
                    audioId = FragmentedMp4.trackIdOf(inits[0]) + 1
                    FragmentedMp4.joinInit(inits[0], inits[1], audioId)
                }.getOrElse { throw Failed(RecordingFailure.STREAM_UNAVAILABLE) }
            }
            val fresh = specs.map { spec -> spec.urls.filter { it !in done } }
            // Interleaves the tracks: round i writes the first track's i-th new segment, then the
            // second's. A shorter list simply has no entry in the later rounds.
            for (i in 0 until fresh.maxOf { it.size }) {
                for ((track, urls) in fresh.withIndex()) {
                    val url = urls.getOrNull(i) ?: continue
                    if (clock() >= stopMs) return
                    var data = get(url, headers).use { it.body!!.bytes() }
                    // Audio fragments take the id the joined init gave their track.
                    if (selection.needsMux && track == 1) data = FragmentedMp4.retrack(data, audioId)
                    if (written == 0L) data = head!! + data
                    out.write(data)
                    written += data.size
                    done += url
                    report(written)
                }
            }
            if (!mpd.dynamic || clock() >= stopMs) return
            // Average segment length of the first track. Three URLs totalling 12000 ms give 4000
            // ms, so the wait is 2000 ms when the manifest has no update period.
            val segmentMs = specs[0].durationMs?.div(specs[0].urls.size.coerceAtLeast(1)) ?: 0L
            delay(minOf(mpd.updatePeriodMs ?: (segmentMs / 2), stopMs - clock()).coerceAtLeast(0L))
            if (clock() >= stopMs) return
            text = get(manifestUrl, headers).use { it.body!!.string() }
        }
    }

    private fun get(url: String, headers: Map<String, String>): Response {
        val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            // 404 and 410 are read as the channel being gone, and any other failure code as an
            // unavailable stream. The response is closed here because the caller's use block never
            // runs.
            throw Failed(if (response.code == 404 || response.code == 410) RecordingFailure.CHANNEL_GONE else RecordingFailure.STREAM_UNAVAILABLE)
        }
        return response
    }

    private fun failureOf(e: IOException): RecordingFailure = when {
        e is Failed -> e.failure
        e is UnknownHostException || e is ConnectException -> RecordingFailure.NO_CONNECTION
        // Walks the cause chain, since the no-space error may be wrapped in another exception.
        generateSequence<Throwable>(e) { it.cause }.any { it.message.orEmpty().contains("ENOSPC") || it.message.orEmpty().contains("No space left") } ->
            RecordingFailure.NO_SPACE
        else -> RecordingFailure.NETWORK
    }
}

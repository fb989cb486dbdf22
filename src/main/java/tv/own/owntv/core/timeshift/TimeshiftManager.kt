package tv.own.owntv.core.timeshift

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import tv.own.owntv.core.network.StreamHeaders
import tv.own.owntv.core.network.StreamingHttpClient

/**
 * The local timeshift buffer: while a live channel plays, its stream is copied into a file under
 * [TimeshiftStorage], so playback can pause and rewind into what was received and later return to
 * live. One recording at a time; a new one replaces the old.
 */
class TimeshiftManager(private val context: Context, private val http: StreamingHttpClient) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /** The buffer file of the current recording, or null. */
    @Volatile var file: File? = null
        private set
    /** Elapsed-realtime at which the recording's first byte arrived. */
    @Volatile var startedAtMs: Long = 0L
        private set
    @Volatile var bytesWritten: Long = 0L
        private set

    /** True while the stream is still being received. */
    val isRecording: Boolean get() = job?.isActive == true

    /** Starts buffering [url] for the channel [key], sending the channel's request headers [httpHeaders]. */
    fun start(key: String, url: String, httpHeaders: String? = null) {
        stop()
        val target = File(TimeshiftStorage.sessionDir(context, key.replace(Regex("[^A-Za-z0-9_-]"), "_")), "buffer")
        file = target
        bytesWritten = 0L
        startedAtMs = SystemClock.elapsedRealtime()
        job = scope.launch {
            runCatching {
                http.client.newCall(Request.Builder().url(url).headers(StreamHeaders.decode(httpHeaders).toHeaders()).build()).execute().use { response ->
                    val input = response.body.byteStream()
                    target.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (isActive) {
                            val n = input.read(buf)
                            if (n < 0 || !isActive) break
                            out.write(buf, 0, n)
                            out.flush()
                            bytesWritten += n
                        }
                    }
                }
            }.onFailure { Log.w("TimeshiftManager", "buffering stopped: ${it.message}") }
        }
    }

    /** Stops buffering and drops the buffer. */
    fun stop() {
        job?.cancel()
        job = null
        file?.parentFile?.deleteRecursively()
        file = null
        bytesWritten = 0L
    }
}

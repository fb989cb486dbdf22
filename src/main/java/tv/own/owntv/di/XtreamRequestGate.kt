/*
 * Lets only one player_api.php request per host and port run at a time, using a fair single-permit
 * semaphore for each key. A waiter polls in 200 ms slices so that a cancelled call gives up. Once
 * the permit is taken, the response body is wrapped so the permit returns at end of stream, on a
 * read error or on close. A per-request atomic flag keeps each permit from being released twice.
 */
package tv.own.owntv.di

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * Serializes Xtream `player_api.php` requests per host and port. The gate stays held
 * until the response body is fully read, fails or is closed.
 */
class XtreamRequestGate : Interceptor {
    private val gates = ConcurrentHashMap<String, Semaphore>()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!request.url.encodedPath.endsWith("/player_api.php")) return chain.proceed(request)
        val key = "${request.url.host}:${request.url.port}"
        val gate = gates.getOrPut(key) { Semaphore(1, true) }

        try {
            // Polling instead of blocking means a cancelled call is noticed within about 200 ms
            // rather than waiting for the permit.
            while (!gate.tryAcquire(200, TimeUnit.MILLISECONDS)) {
                if (chain.call().isCanceled()) throw IOException("Cancelled while waiting for provider")
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so code further up the stack still sees it.
            Thread.currentThread().interrupt()
            throw InterruptedIOException("Provider request interrupted")
        }
        val released = AtomicBoolean(false)
        try {
            if (chain.call().isCanceled()) throw IOException("Cancelled")
            val response = chain.proceed(request)
            val body = response.body
            // A declared length of zero releases at once rather than waiting for a read; an
            // unknown length of -1 still takes the wrapped path.
            if (body.contentLength() == 0L) {
                release(released, gate)
                return response
            }
            val source = object : ForwardingSource(body.source()) {
                override fun read(sink: Buffer, byteCount: Long): Long {
                    return try {
                        // A return of -1 marks end of stream, letting the next queued request to
                        // this host proceed.
                        super.read(sink, byteCount).also { if (it < 0L) release(released, gate) }
                    } catch (t: Exception) {
                        release(released, gate)
                        throw t
                    }
                }
                override fun close() {
                    try {
                        super.close()
                    } finally {
                        release(released, gate)
                    }
                }
            }.buffer()
            val wrappedBody = object : ResponseBody() {
                override fun contentType() = body.contentType()
                override fun contentLength() = body.contentLength()
                override fun source(): BufferedSource = source
            }
            return response.newBuilder().body(wrappedBody).build()
        } catch (t: Exception) {
            release(released, gate)
            throw t
        }
    }

    private fun release(released: AtomicBoolean, gate: Semaphore) {
        if (released.compareAndSet(false, true)) gate.release()
    }
}

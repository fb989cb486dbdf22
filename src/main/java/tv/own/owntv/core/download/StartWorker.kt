package tv.own.owntv.core.download

import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import tv.own.owntv.core.model.DownloadReason

/**
 * Downloader (worker): fetches blocks into [ready], waiting while it holds at least
 * workers + 2 blocks. Stops when no block is left; a failed block goes back into [retry],
 * the failure is recorded in [lastError] and, for a busy account or a refusal, stops [ramp].
 */
internal suspend fun CoroutineScope.startWorker(
    ready: ConcurrentHashMap<Long, ByteArray>,
    workers: ArrayList<Job>,
    engine: DownloadEngine,
    resolved: DownloadEngine.Resolved,
    total: Long,
    retry: ConcurrentLinkedDeque<Long>,
    lastError: Ref.ObjectRef<DownloadFailure?>,
    ramp: ConnectionRamp,
    next: AtomicLong,
) {
    while (isActive) {
        // Back-pressure: with 3 workers, fetching pauses once 5 blocks wait unconsumed.
        while (isActive && ready.size >= workers.size + 2) delay(20L)
        val offset = takeBlock(retry, next, total) ?: break
        try {
            // Blocks span 4 MiB (4,194,304 bytes), clamped to total, so the last may be shorter.
            ready[offset] = engine.fetchBlock(resolved, offset, minOf(offset + 4_194_304L, total))
        } catch (cancelled: CancellationException) {
            // addFirst retries this offset before new ones; rethrowing keeps cancellation
            // propagating.
            retry.addFirst(offset)
            throw cancelled
        } catch (failure: DownloadFailure) {
            retry.addFirst(offset)
            lastError.element = failure
            // Only these reasons stop the ramp; the worker still exits.
            if (failure.reason == DownloadReason.ACCOUNT_BUSY || failure.reason == DownloadReason.REFUSED) ramp.stop()
            break
        } catch (exception: Exception) {
            retry.addFirst(offset)
            lastError.element = DownloadFailure(DownloadReasons.ofError(exception))
            break
        }
    }
}

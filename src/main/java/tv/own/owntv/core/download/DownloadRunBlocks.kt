/*
 * Downloads a file as fixed-size blocks fetched by a changing number of concurrent worker
 * coroutines, and writes them to the target strictly in byte order. Offsets are handed out from
 * the retry deque first, then from a shared atomic cursor. Finished blocks land in a map keyed by
 * their start offset, and runBlocks drains that map from its write position. Its loop also reports
 * progress, fits the worker count to the engine's cap and the ramp, and fails once no worker is
 * left while work remains.
 */
package tv.own.owntv.core.download

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.DownloadReason
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.storage.MediaTarget

/** Size of one block handed to a worker (4 MiB). */
private const val BLOCK_SIZE = 4_194_304L

/**
 * True while any retried offset is queued or the cursor is still below total.
 */
private fun moreToFetch(
    retry: ConcurrentLinkedDeque<Long>,
    next: AtomicLong,
    total: Long,
): Boolean = retry.isNotEmpty() || next.get() < total

/**
 * getAndAdd advances the cursor atomically, so no two callers get the same fresh offset. For
 * example, with total 10,000,000 and next at 8,388,608, it returns 8,388,608 and next becomes
 * 12,582,912; the following call then returns null.
 */
internal fun takeBlock(
    retry: ConcurrentLinkedDeque<Long>,
    next: AtomicLong,
    total: Long,
): Long? =
    retry.pollFirst() ?: next.getAndAdd(BLOCK_SIZE).takeIf { it < total }

/** Starts one more worker; its loop is the fetching [startWorker] of StartWorker.kt. */
private fun CoroutineScope.startWorker(
    workers: ArrayList<Job>,
    ready: ConcurrentHashMap<Long, ByteArray>,
    engine: DownloadEngine,
    resolved: DownloadEngine.Resolved,
    total: Long,
    retry: ConcurrentLinkedDeque<Long>,
    lastError: Ref.ObjectRef<DownloadFailure?>,
    ramp: ConnectionRamp,
    next: AtomicLong,
) {
    // The job goes into the list that runBlocks filters, counts and cancels.
    workers +=
        launch(Dispatchers.IO) {
            startWorker(ready, workers, engine, resolved, total, retry, lastError, ramp, next)
        }
}

/** Writes the workers' blocks to [target] in order, reports progress at most
 *  every 500 ms, adjusts the number of connections and marks the row
 *  completed once the file has the expected length. */
internal suspend fun runBlocks(
    existing: Long,
    engine: DownloadEngine,
    id: Long,
    total: Long,
    target: MediaTarget,
    entity: DownloadEntity,
    resolved: DownloadEngine.Resolved,
    onProgress: (DownloadProgress) -> Unit,
): Boolean = coroutineScope {
    val ready = ConcurrentHashMap<Long, ByteArray>()
    val retry = ConcurrentLinkedDeque<Long>()
    // Starting the cursor at existing makes a resumed download fetch only the missing tail, and
    // the output is then opened for appending.
    val next = AtomicLong(existing)
    val workers = ArrayList<Job>()
    val written = Ref.LongRef()
    written.element = existing
    val lastError = Ref.ObjectRef<DownloadFailure?>()
    val ramp = ConnectionRamp()
    val rate = TransferRate()
    // Target number of live workers: it starts at one, is lowered when workers end or the cap
    // shrinks, and is raised by one at most every three seconds.
    val wanted = Ref.IntRef()
    wanted.element = 1
    engine.downloadDao.updateProgress(
        id,
        DownloadStatus.RUNNING,
        written.element,
        total,
        System.currentTimeMillis(),
        null,
        null,
    )
    var lastRampAt = System.currentTimeMillis()
    // Zero makes the first wait report progress at once.
    var lastTick = 0L

    startWorker(workers, ready, engine, resolved, total, retry, lastError, ramp, next)

    try {
        target.openOutput(existing > 0L).use { sink ->
            while (written.element < total) {
                // Blocks fetched ahead stay in memory until every earlier block has been written.
                val block = ready.remove(written.element) // only a contiguous head
                if (block != null) {
                    sink.write(block)
                    written.element += block.size
                    continue
                }
                // Wait briefly for the next block in order
                delay(10L)

                // Drop finished workers; if blocks remain, continue with fewer connections
                val ended = workers.filter { !it.isActive }
                workers.removeAll(ended)
                // After losses with work left, the survivors become the target, so lost workers
                // are not replaced right away; with no survivor the last recorded failure, or
                // CONNECTION_LOST, is thrown.
                if (ended.isNotEmpty() && moreToFetch(retry, next, total)) {
                    if (workers.isEmpty()) {
                        throw lastError.element ?: DownloadFailure(DownloadReason.CONNECTION_LOST)
                    }
                    wanted.element = workers.size
                }

                val now = System.currentTimeMillis()
                // Progress, cap and ramp logic run at most every 500 ms.
                if (now - lastTick < 500L) continue
                lastTick = now
                engine.downloadDao.updateProgress(
                    id,
                    DownloadStatus.RUNNING,
                    written.element,
                    total,
                    now,
                    null,
                    null,
                )
                onProgress(DownloadProgress(id, entity.title, written.element, total))

                val speed = rate.sample(now, written.element)
                val cap = engine.connectionCap(resolved)
                wanted.element = minOf(wanted.element, cap)
                // Workers beyond the cap are cancelled by list position: with cap 2 and four
                // workers, the third and fourth are cancelled.
                workers.drop(cap).forEach { it.cancel() }
                if (now - lastRampAt >= 3000L) {
                    lastRampAt = now
                    if (ramp.shouldAdd(workers.size, cap, speed)) {
                        wanted.element = workers.size + 1
                    }
                }
                // Cancelled workers still finishing a block are not counted, so replacements can
                // start before they end. A stopped download starts none: each would be cancelled at
                // birth, and the loop would never end.
                while (isActive && workers.count { it.isActive && !it.isCancelled } < wanted.element &&
                    moreToFetch(retry, next, total)
                ) {
                    startWorker(workers, ready, engine, resolved, total, retry, lastError, ramp, next)
                }
            }
        }
    } finally {
        // Cancelling on every exit path lets coroutineScope return instead of waiting for workers
        // still fetching.
        workers.forEach { it.cancel() }
    }

    val actual = target.length()
    // A length mismatch means bytes were lost, so the row is not marked completed.
    if (actual != total) throw DownloadFailure(DownloadReason.CONNECTION_LOST)
    engine.downloadDao.upsert(
        entity.copy(
            status = DownloadStatus.COMPLETED,
            downloadedBytes = actual,
            totalBytes = actual,
            updatedAt = System.currentTimeMillis(),
            error = null,
            reason = null,
        )
    )
    // Success is returned as true; every failure leaves as an exception.
    true
}

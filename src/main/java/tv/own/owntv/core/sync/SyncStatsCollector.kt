/*
 * Concurrent maps, a copy-on-write list and an atomic counter let phases running in parallel
 * record counts, failures and warnings without locks; StalkerSyncer.sync reads them after every
 * phase has ended.
 */
package tv.own.owntv.core.sync

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** What the phases of one sync report, written from the phases running side by side. */
class SyncStatsCollector {
    val phaseTiming: MutableMap<String, Long> = ConcurrentHashMap()
    val processedCounts: MutableMap<String, Int> = ConcurrentHashMap()
    /**
     * Phase name to message; StalkerSyncer.sync also turns each entry into a SyncWarning of its
     * result.
     */
    val phaseErrors: MutableMap<String, String> = ConcurrentHashMap()
    val warnings: MutableList<SyncWarning> = CopyOnWriteArrayList()

    @Volatile
    var isUsedFallback = false

    private val stalkerPortalErrors = AtomicInteger()

    val stalkerPortalErrorCount: Int get() = stalkerPortalErrors.get()

    fun addWarning(warning: SyncWarning) {
        warnings += warning
    }

    fun incrementStalkerPortalErrorCount() {
        stalkerPortalErrors.incrementAndGet()
    }
}

package tv.own.owntv.core.sync

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.stalker.StalkerClient

/**
 * Shared paged producer → consumer collection for the paged catalog kinds.
 * Producers page a category's items onto a bounded channel; this single consumer
 * maps + [add]s them.
 *
 * @param add emit sink.
 * @param map converts (item, categoryDbId, sortKey) to an emit item.
 * @param emitted running emitted-item counter (for the done log), incremented per item.
 */
internal suspend fun <T> CoroutineScope.collectCatalog(
    add: suspend (T) -> Unit,
    map: (StalkerClient.VodItem, Long?, Int) -> T,
    emitted: Ref.IntRef,
    label: String,
    source: SourceEntity,
    pageFailures: AtomicInteger,
    budget: AdaptivePortalLimiter,
    cats: List<StalkerClient.Genre>,
    dbCategoryCounts: Map<Long, Int>,
    skippedCatDbIds: ArrayList<Long>,
    mediaType: MediaType,
    freshSource: Boolean,
    lazyEngaged: AtomicBoolean,
    syncer: StalkerSyncer,
    fetchPage: suspend (cat: String, page: Int) -> StalkerClient.Page<StalkerClient.VodItem>,
    catMap: Map<String, Long>,
    ctx: CoroutineContext,
) {
    // Bounded so producers suspend when the consumer falls behind, capping buffered items at 4096.
    val items = kotlinx.coroutines.channels.Channel<Triple<StalkerClient.VodItem, Long?, Int>>(capacity = 4096)
    val fetchStart = android.os.SystemClock.elapsedRealtime()
    val pagesFetched = AtomicInteger(0)
    val producer = launch {
        produceCatalog(
            label, source, budget, pagesFetched, cats, dbCategoryCounts, skippedCatDbIds,
            mediaType, freshSource, lazyEngaged, syncer, items, fetchPage, catMap,
            pageFailures, ctx,
        )
    }
    // This loop ends only when items is closed; until then this coroutine keeps consuming.
    for ((item, catDbId, order) in items) {
        add(map(item, catDbId, order))
        // Counted after add returns, so an item whose add throws is not counted.
        emitted.element++
    }
    // Joined after the drain so pagesFetched and pageFailures are final before the done log reads
    // them.
    producer.join()
    Log.i("SyncManager", "$label fetch done sourceId=${source.id} pages=${pagesFetched.get()} " +
        "failures=${pageFailures.get()} emitted=${emitted.element} fetchMs=${android.os.SystemClock.elapsedRealtime() - fetchStart}")
}

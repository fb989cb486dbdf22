/*
 * Runs the live-channel phase of a portal sync for one source and returns the count stored in
 * total. Genres are fetched with auth retry, turned into categories, and then syncLiveChunks does
 * the paging and writing inside a bulk-insert wrapper for the channels and channels_fts tables.
 * Sources that were synced before upsert against stored hashes that load in parallel. Mutable
 * holders are passed to syncLiveChunks, which fills them, and their values are logged and recorded
 * afterwards.
 */
package tv.own.owntv.core.sync

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.parser.XtCategory
import tv.own.owntv.core.stalker.StalkerCredentials

internal suspend fun StalkerSyncer.syncLive(
    source: SourceEntity,
    progress: SyncCounters,
    creds: StalkerCredentials,
    phaseStats: SyncStatsCollector,
    limiter: AdaptivePortalLimiter,
): Int = coroutineScope {
    val ctx = currentCoroutineContext()
    // A source that never synced takes the plain insert path.
    val fresh = source.lastSyncAt == null
    val label = "LIVE"
    val t0T = System.currentTimeMillis()
    // Wall-clock time goes into phaseTiming, while elapsedRealtime times the end log line.
    val t0M = SystemClock.elapsedRealtime()
    Log.i("SyncManager", "$label phase start sourceId=${source.id} fresh=$fresh")
    progress.update(SyncPhase.LIVE, 0)

    val adapter = support.channelAdapter
    // Stored hashes are only needed when existing rows have to be compared.
    val hashDeferred = if (!fresh) {
        support.asyncHashLoad(this, label, source.id) { adapter.loadHashes(source.id) }
    } else {
        null
    }

    val genres = auth.withAuthRetry(creds) { session ->
        client.getGenres(session.apiBase, creds.mac, session.token, creds.userAgent)
    }.filter { it.id.isNotBlank() && it.id != "*" }
    Log.i("SyncManager", "$label genres sourceId=${source.id} count=${genres.size}")

    val categories = support.refreshCategories(
        source,
        MediaType.LIVE,
        genres.map { XtCategory(it.id, it.title) },
        phaseStats,
    )
    val catMap = categories.idsByRemoteId

    val insertFn: suspend (List<ChannelEntity>) -> UpsertResult = if (fresh) {
        { rows -> support.insertFresh(rows, adapter) }
    } else {
        { rows -> support.upsertStable(rows, hashDeferred!!, adapter) }
    }

    // A one-element array lets syncLiveChunks write the running count back to this scope.
    val total = intArrayOf(0)
    // Remote ids are only collected for sources that already have stored rows.
    val remoteIds = if (fresh) null else HashSet<String>()
    val pageFailures = AtomicInteger(0)
    val fieldDiffSample = ArrayList<ChannelEntity>(3)
    val order = Ref.IntRef()
    val chunkSize = 1500

    bulkInsertHelper.withOptimizedBulkInsert("channels", "channels_fts", fresh, true) {
        syncLiveChunks(
            ctx,
            label,
            progress,
            insertFn,
            total,
            remoteIds,
            adapter,
            chunkSize,
            pageFailures,
            phaseStats,
            fresh,
            source,
            categories,
            creds,
            limiter,
            genres,
            order,
            fieldDiffSample,
            catMap,
        )
    }

    logFieldFingerprints(label, source.id, fieldDiffSample)
    // The last progress update reports the final total, not zero.
    progress.update(SyncPhase.LIVE, total[0])
    phaseStats.phaseTiming["channels"] = System.currentTimeMillis() - t0T
    phaseStats.processedCounts["channels"] = total[0]
    Log.i(
        "SyncManager",
        "$label phase end sourceId=${source.id} unique=${total[0]} ms=${SystemClock.elapsedRealtime() - t0M}",
    )
    total[0]
}

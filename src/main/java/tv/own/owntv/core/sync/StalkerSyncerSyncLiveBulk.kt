package tv.own.owntv.core.sync

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerCredentials

/**
 * Live channels via **one `get_all_channels` call** (no per-genre loop).
 * Top up per-genre only for genres the dump omits.
 *
 * **Truncation guard.** The probe is one `fetchPage` call reading the
 * panel-declared total; if the dump count is below that total we fall back
 * to per-genre paging.
 */
internal suspend fun StalkerSyncer.syncLiveBulk(
    add: suspend (ChannelEntity) -> Unit,
    label: String,
    creds: StalkerCredentials,
    budget: AdaptivePortalLimiter,
    genres: List<StalkerClient.Genre>,
    source: SourceEntity,
    order: Ref.IntRef,
    fieldDiffSample: ArrayList<ChannelEntity>,
    catMap: Map<String, Long>,
    ctx: CoroutineContext,
    pageFailures: AtomicInteger,
) {
    val bulkStart = SystemClock.elapsedRealtime()
    val emit = channelEmitter(source, order, fieldDiffSample, add, catMap)

    val bulk: List<StalkerClient.Channel>? = try {
        auth.withAuthRetry(creds) { bulkChannelFetch(creds) }
    } catch (t: CancellationException) {
        throw t
    } catch (t: Exception) {
        Log.w("SyncManager", "$label get_all_channels failed " +
            "(${t.message}) — falling back to per-genre paging")
        null
    }
    // Truncation probe. Skip when bulk itself is empty — per-genre will page
    // through everything anyway. The probe never replaces the bulk dump: it
    // only gates whether to accept it as authoritative.
    val declaredTotal = if (bulk.isNullOrEmpty()) 0 else {
        try {
            // Only totalItems is read; the channels on this page are discarded.
            fetchPage(creds, "*", 1, budget).totalItems
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            Log.w("SyncManager", "$label bulk verification probe failed " +
                "(${t.message}) — accepting dump unverified")
            // A declared total of 0 lets any non-empty dump pass the completeness check below.
            0
        }
    }
    // For example, a dump of 950 with declaredTotal 1000 counts as truncated and every genre is
    // paged; 1000 or more is accepted.
    val bulkComplete = bulk != null && bulk.isNotEmpty() && bulk.size >= declaredTotal

    val bulkEmittedIds = HashSet<String>()
    // The pager holds this same set, so ids added to it later are still skipped. On the fallback
    // path it stays empty because nothing has been emitted yet.
    val pageGenres = genrePager(ctx, creds, budget, pageFailures, label, bulkEmittedIds, emit)

    if (!bulkComplete) {
        // Failed or truncated dump: page every genre instead.
        if (bulk != null && bulk.isNotEmpty()) {
            Log.w("SyncManager", "$label get_all_channels truncated " +
                "count=${bulk.size} declaredTotal=$declaredTotal — falling back to per-genre paging")
        }
        Log.i("SyncManager", "$label per-genre fallback begin genres=${genres.size}")
        pageGenres(genres)
        return
    }

    Log.i("SyncManager", "$label get_all_channels ok count=${bulk!!.size} " +
        "declaredTotal=$declaredTotal ms=${SystemClock.elapsedRealtime() - bulkStart}")
    for (ch in bulk) emit(ch, null)

    // Top-up: page the genres the dump omitted, skipping already-emitted ids.
    val topUp = StalkerSyncer.genresMissingFromBulk(genres, bulk)
    if (topUp.isNotEmpty()) {
        // The set is filled only after the bulk emit and only when a top-up runs, so the per-genre
        // pass does not emit a channel twice.
        for (ch in bulk) bulkEmittedIds.add(ch.id)
        Log.i("SyncManager", "$label bulk omitted ${topUp.size} genre(s) " +
            "${topUp.joinToString { it.id }} — fetching per-genre")
        pageGenres(topUp)
    }
}

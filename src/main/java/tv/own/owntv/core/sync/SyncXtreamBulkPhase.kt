package tv.own.owntv.core.sync

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.parser.XtCategory

/**
 * Bulk-fetches one Xtream phase, fetches categories the bulk listing omitted per category, and
 * prunes stale rows and categories after a complete import.
 */
internal suspend fun XtreamSyncer.syncXtreamBulkPhase(
  label: String,
  s: SourceEntity,
  freshSource: Boolean,
  done: Ref.BooleanRef,
  total: IntArray,
  cats: List<XtCategory>,
  bulkCategoryIds: HashSet<String>,
  remoteIds: HashSet<String>,
  ctx: CoroutineContext,
  p: XtreamSyncer.XtreamPhase,
  progress: SyncCounters,
  insertFn: suspend (List<Any>) -> Unit,
  stats: SyncStatsCollector,
  categories: CategoryRefresh,
  streams: XtreamSyncer.XtreamStreams,
) {
  val bulkStart = SystemClock.elapsedRealtime()
  Log.i("SyncManager", "$label bulk start sourceId=${s.id}")
  done.element = try {
    // A fresh source is imported in chunks of 10000 rows, an existing one in chunks of 5000.
    support.chunked(ctx, p.phase, label, progress, insertFn, total, remoteIds, p.adapter.remoteIdOf, if (freshSource) 10000 else 5000) { add -> streams.bulkStream(add) }

  } catch (e: CancellationException) {
    // Cancellation is rethrown so a cancelled sync stops here and is not treated as a failed bulk
    // fetch that falls back to per-category requests.
    throw e
  } catch (e: Exception) {
    // A failed bulk fetch leaves the import incomplete, so per-category requests take over.
    Log.w("SyncManager", "$label bulk fetch failed (${e.message}) — falling back to per-category requests", e)
    false
  }
  Log.i("SyncManager", "$label bulk end sourceId=${s.id} complete=${done.element} unique=${total[0]} ms=${SystemClock.elapsedRealtime() - bulkStart}")

  // Categories the bulk listing omitted are fetched per category when the bulk result is
  // otherwise complete. No missing categories -> no requests.
  var categoriesIncomplete = false
  if (done.element) {
    val absent = XtreamSyncer.categoriesMissingFromBulk(cats, bulkCategoryIds)
    if (absent.isNotEmpty()) {
      Log.i("SyncManager", "$label bulk omitted ${absent.size} categor(ies) ${absent.joinToString { it.id }} — fetching per-category")
      val phaseKey = p.phase
      // This snapshots the bulk's unique count before the backfill adds to the shared totals.
      val backfillCap = total[0]

      val outcome = sliceByCategory(ctx, phaseKey, label, progress, absent, insertFn, total, backfillCap, remoteIds, p.adapter.remoteIdOf) { cat, add -> streams.backfillCategory(cat, add) }
      categoriesIncomplete = !outcome.complete
      if (categoriesIncomplete) {
        Log.w("SyncManager", "$label backfill incomplete succeeded=${outcome.succeededCategoryRemoteIds.size}/${outcome.attempted} — prune skipped")
      }
    }
  }

  // Prune only after a complete bulk import of a source that is not fresh.
  if (!freshSource && done.element && !categoriesIncomplete) {

    // Rows whose remote ids were not seen in this import are deleted. This only runs after a
    // complete import, so a partial listing cannot remove rows that still exist remotely.
    support.pruneRemoteIds(label, s.id, remoteIds, stats, p.adapter.remoteIdsForSource, p.adapter.deleteByRemoteIds)
    support.pruneCategories(s.id, p.type, categories.seenRemoteIds, label, stats)
  } else if (!freshSource) {
    // A fresh source has nothing stored to prune, so no skip is logged for it.
    Log.i("SyncManager", "$label prune skipped sourceId=${s.id} reason=incomplete_bulk")
  }

}

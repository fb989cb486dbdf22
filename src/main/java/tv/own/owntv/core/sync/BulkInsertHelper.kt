package tv.own.owntv.core.sync

import android.os.SystemClock
import android.util.Log

/**
 * Runs one phase's bulk write of [table]. Room's triggers keep a full-text table in step with its
 * content table, so rows written here are searchable without a rebuild.
 */
class BulkInsertHelper {
    suspend fun <T> withOptimizedBulkInsert(
        table: String,
        ftsTable: String?,
        fresh: Boolean,
        logTiming: Boolean,
        block: suspend () -> T,
    ): T {
        val start = SystemClock.elapsedRealtime()
        return block().also {
            if (logTiming) Log.d("SyncManager", "bulk write $table fresh=$fresh ms=${SystemClock.elapsedRealtime() - start}")
        }
    }
}

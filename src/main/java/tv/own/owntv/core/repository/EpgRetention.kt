package tv.own.owntv.core.repository

import android.util.Log

import androidx.room.execSQL
import androidx.room.immediateTransaction
import androidx.room.useWriterConnection

import tv.own.owntv.core.CoreBuildInfo

private const val EPG_PAST_RETENTION_MS = 6L * 3_600_000L // 6 hours
/**
 * 168 hours is seven days, 604,800,000 ms.
 */
private const val EPG_ARCHIVE_RETENTION_MS = 168L * 3_600_000L

/**
 * The past cut per guide key: channels with catch-up keep their programmes back to [archiveStart],
 * the others the recent-past window. While the catch-up set is unknown every key keeps its archive.
 */
internal suspend fun EpgRepository.pastCutoff(nowEpochMs: Long, archiveStart: Long): (String) -> Long {
    val keep = catchupGuideIds()?.mapTo(HashSet()) { it.trim().lowercase() }
    return { key -> if (keep == null || key.trim().lowercase() in keep) archiveStart else nowEpochMs - EPG_PAST_RETENTION_MS }
}

/**
 * Drops programmes beyond the guide horizon and older than the archive window.
 * Finished programmes older than the recent-past window are also dropped,
 * except for channels whose ids are returned by [EpgRepository.catchupGuideIds].
 */
internal suspend fun EpgRepository.prune(nowEpochMs: Long) {
    // A failure here is only logged, so the archive and recent-past pruning still run.
    try {
        epgDao.pruneFuture(nowEpochMs + guideAheadMs())
    } catch (t: Throwable) {
        Log.w("EpgRepository", "Unable to prune beyond the guide horizon", t)
    }
    epgDao.prune(nowEpochMs - EPG_ARCHIVE_RETENTION_MS)
    // A null result skips recent-past pruning, so no channel loses history while the catch-up set
    // is unknown.
    val catchupIds = catchupGuideIds() ?: run {
        if (CoreBuildInfo.devTools) {
            Log.i(
                "OwnTVPerf",
                "epg_retention skipped=unknown-catchup archiveH=168",
            )
        }
        return
    }
    if (catchupIds.isNotEmpty()) {
        db.useWriterConnection { connection ->
            // Stage the protected channel ids in a temp table, then delete
            // finished programmes of all other channels in one statement.
            connection.execSQL(
                "CREATE TEMP TABLE IF NOT EXISTS `epg_keep_history` (" +
                    "`epgChannelId` TEXT PRIMARY KEY NOT NULL)",
            )
            // The temp table can outlive a run that failed before the drop, so stale ids are
            // cleared first.
            connection.execSQL("DELETE FROM `epg_keep_history`")
            // One transaction for all inserts; OR IGNORE lets duplicate ids pass without a key
            // failure.
            connection.immediateTransaction {
                usePrepared<Unit>(
                    sql = "INSERT OR IGNORE INTO `epg_keep_history` VALUES (?)",
                ) { stmt ->
                    catchupIds.forEach { id ->
                        stmt.clearBindings()
                        stmt.bindText(1, id)
                        stmt.step()
                        // Reset lets the statement step again with the next id.
                        stmt.reset()
                    }
                }
            }
            connection.usePrepared<Boolean>(
                sql = "DELETE FROM `epg_programmes` WHERE `stopMs` < ? " +
                    "AND `epgChannelId` NOT IN " +
                    "(SELECT `epgChannelId` FROM `epg_keep_history`)",
            ) { stmt ->
                stmt.bindLong(1, nowEpochMs - EPG_PAST_RETENTION_MS)
                stmt.step()
            }
            connection.execSQL("DROP TABLE IF EXISTS `epg_keep_history`")
        }
    } else {
        epgDao.prune(nowEpochMs - EPG_PAST_RETENTION_MS)
        if (CoreBuildInfo.devTools) {
            Log.i(
                "OwnTVPerf",
                "epg_retention catchupIds=0 recentPastH=6",
            )
        }
        return
    }
    if (CoreBuildInfo.devTools) {
        Log.i(
            "OwnTVPerf",
            "epg_retention catchupIds=${catchupIds.size} " +
                "recentPastH=6 archiveH=168",
        )
    }
}

package tv.own.owntv.core.backup

import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.TombstoneDao
import tv.own.owntv.core.model.MediaType

/**
 * Removes a profile's history and resume points on the user's request, and records a tombstone for
 * each removal so that a restore or a local sync does not bring the row back.
 */
class UserDataWriter(
    private val historyDao: HistoryDao,
    private val progressDao: ProgressDao,
    private val tombstoneDao: TombstoneDao,
) {
    suspend fun removeHistory(profileId: Long, type: MediaType, itemId: Long) {
        historyDao.purgeSnapshotOrphan(profileId, type, itemId)
        tombstoneDao.record(profileId, "his", tombstoneIdentity(type, itemId), System.currentTimeMillis())
    }

    suspend fun clearProgress(profileId: Long, type: MediaType, itemId: Long) {
        progressDao.clear(profileId, type, itemId)
        tombstoneDao.record(profileId, "prog", tombstoneIdentity(type, itemId), System.currentTimeMillis())
    }

    /** A series leaves the history as a whole. */
    suspend fun removeSeriesHistory(profileId: Long, seriesId: Long) = removeHistory(profileId, MediaType.SERIES, seriesId)
}

/** The key of one removed row: its kind of media and its item id. */
internal fun tombstoneIdentity(type: MediaType, itemId: Long): String = "${type.name}:$itemId"

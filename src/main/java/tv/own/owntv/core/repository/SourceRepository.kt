/*
 * Keeps the configured sources: a new source is inserted and linked to a profile, syncing is
 * handed to the sync manager, and deletion clears the source's content, orphaned episodes and
 * playback preferences before the source row, all in one transaction. A small helper turns a sync
 * result into a short label.
 */
package tv.own.owntv.core.repository

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ProfileSourceCrossRef
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.sync.SyncContentTypes
import tv.own.owntv.core.sync.SyncCounters
import tv.own.owntv.core.sync.SyncManager
import tv.own.owntv.core.sync.SyncResult

/** Short label for a [SyncResult]. */
internal fun SyncResult.name(): String = when (this) {
    is SyncResult.Success -> "Success"
    is SyncResult.Failed -> "Failed"
    SyncResult.Cancelled -> "Cancelled"
}

/**
 * The configured sources: adding one (linked to a profile), syncing its catalogue, and deleting it
 * with everything synced from it.
 */
class SourceRepository(
    private val db: OwnTVDatabase,
    private val sourceDao: SourceDao,
    private val syncManager: SyncManager,
) {
    fun observeSources(profileId: Long): Flow<List<SourceEntity>> = sourceDao.observeForProfile(profileId)

    /** Saves [source] and links it to [profileId]; returns its id. */
    suspend fun addSource(source: SourceEntity, profileId: Long): Long {
        val id = sourceDao.insert(source)
        // The link needs the id generated by the insert above, so the two calls cannot swap order.
        sourceDao.link(ProfileSourceCrossRef(profileId, id))
        return id
    }

    suspend fun updateSource(source: SourceEntity) = sourceDao.update(source)

    suspend fun sync(sourceId: Long, progress: SyncCounters = SyncCounters(), types: SyncContentTypes? = null): SyncResult =
        syncManager.sync(sourceId, progress, types)

    suspend fun deleteSource(source: SourceEntity) {
        db.withTransaction {
            val sql = db.openHelper.writableDatabase
            // Table names come only from the fixed list below; the source id is bound as a
            // parameter.
            for (table in CONTENT_TABLES) sql.execSQL("DELETE FROM $table WHERE sourceId = ?", arrayOf(source.id))
            // Episodes are matched by series rather than by source, so this step only finds them
            // after the series rows are gone.
            sql.execSQL("DELETE FROM episodes WHERE seriesId NOT IN (SELECT id FROM series)")
            db.playbackPrefsDao().deleteBySource(source.id)
            // The source row goes last, inside the transaction, so a failure in any step rolls
            // back every deletion.
            sourceDao.delete(source)
        }
    }

    private companion object {
        val CONTENT_TABLES = listOf("channels", "movies", "series", "categories", "catalog_backfill", "profile_source")
    }
}

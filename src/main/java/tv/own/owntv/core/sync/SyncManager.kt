package tv.own.owntv.core.sync

import android.util.Log
import kotlinx.coroutines.CancellationException
import tv.own.owntv.core.backup.UserDataResolver
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.model.SourceType

/**
 * Runs the catalogue sync of one source through the syncer of its kind, and stamps the source
 * with the time of its last complete sync (a source never synced counts as fresh); then the pending
 * user data of a restore or a local sync is resolved against the items that arrived.
 */
class SyncManager(
    private val sourceDao: SourceDao,
    private val m3uSyncer: M3uSyncer,
    private val xtreamSyncer: XtreamSyncer,
    private val stalkerSyncer: StalkerSyncer,
    private val importFinalizer: ImportFinalizer,
    private val userDataResolver: UserDataResolver,
) {
    /** Syncs [types] of the source, by default the sections it has switched on. */
    suspend fun sync(sourceId: Long, progress: SyncCounters = SyncCounters(), types: SyncContentTypes? = null): SyncResult {
        val source = sourceDao.getById(sourceId)
            ?: return SyncResult.Failed(IllegalArgumentException("No source $sourceId"))
        return try {
            var guideUrl: String? = null
            val result = when (source.type) {
                SourceType.M3U -> m3uSyncer.sync(source, progress).let {
                    guideUrl = it.guideUrl
                    SyncResult.Success(it.channels, it.movies, it.series)
                }
                SourceType.XTREAM -> xtreamSyncer.sync(source, progress, types ?: SyncContentTypes.of(source))
                SourceType.STALKER -> stalkerSyncer.sync(source, progress, types ?: SyncContentTypes.of(source))
                SourceType.LOCAL_BACKUP -> SyncResult.Success(0, 0, 0)
            }
            importFinalizer.indexContent(sourceId)
            // Restored or synced user data whose items have just arrived lands now.
            userDataResolver.resolvePending()
            // Re-read: the source may have been edited while it synced.
            sourceDao.getById(sourceId)?.let { now ->
                sourceDao.update(
                    now.copy(
                        lastSyncAt = System.currentTimeMillis(),
                        epgUrl = now.epgUrl?.ifBlank { null } ?: guideUrl,
                    ),
                )
            }
            result
        } catch (e: CancellationException) {
            SyncResult.Cancelled
        } catch (e: Exception) {
            Log.w(TAG, "sync failed sourceId=$sourceId", e)
            SyncResult.Failed(e)
        }
    }

    /** Fetches the pages a first import of the source left for later (a Stalker portal's page plans). */
    suspend fun drainBackfill(sourceId: Long, progress: SyncCounters = SyncCounters()): Int {
        val source = sourceDao.getById(sourceId) ?: return 0
        return if (source.type == SourceType.STALKER) stalkerSyncer.drainBackfill(source, progress) else 0
    }

    private companion object {
        const val TAG = "SyncManager"
    }
}

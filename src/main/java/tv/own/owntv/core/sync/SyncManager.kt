package tv.own.owntv.core.sync

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import tv.own.owntv.core.backup.UserDataResolver
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository

/**
 * Runs the catalogue sync of one source through the syncer of its kind, and stamps the source
 * with the time of its last complete sync (a source never synced counts as fresh) and, for an Xtream
 * account, its server's time zone; then the pending user data of a restore or a local sync is
 * resolved against the items that arrived, and user data of items that went is purged.
 */
class SyncManager(
    private val sourceDao: SourceDao,
    private val m3uSyncer: M3uSyncer,
    private val xtreamSyncer: XtreamSyncer,
    private val stalkerSyncer: StalkerSyncer,
    private val importFinalizer: ImportFinalizer,
    private val userDataResolver: UserDataResolver,
    private val profileDao: ProfileDao,
    private val settings: SettingsRepository,
    private val customizations: CustomizationStore,
) {
    /** Syncs [types] of the source, by default the sections it has switched on. */
    suspend fun sync(sourceId: Long, progress: SyncCounters = SyncCounters(), types: SyncContentTypes? = null): SyncResult {
        val source = sourceDao.getById(sourceId)
            ?: return SyncResult.Failed(IllegalArgumentException("No source $sourceId"))
        return try {
            var guideUrl: String? = null
            var serverTimeZone: String? = null
            val result = when (source.type) {
                SourceType.M3U -> m3uSyncer.sync(source, progress).let {
                    guideUrl = it.guideUrl
                    hideNewCategories(it.newCategories)
                    SyncResult.Success(it.channels, it.movies, it.series)
                }
                SourceType.XTREAM -> xtreamSyncer.sync(source, progress, types ?: SyncContentTypes.of(source))
                    .also { serverTimeZone = serverTimeZoneOf(source) }
                SourceType.STALKER -> stalkerSyncer.sync(source, progress, types ?: SyncContentTypes.of(source))
                SourceType.LOCAL_BACKUP -> SyncResult.Success(0, 0, 0)
            }
            importFinalizer.indexContent(sourceId)
            // Restored or synced user data whose items have just arrived lands now.
            userDataResolver.resolvePending()
            importFinalizer.purgeOrphans()
            // Re-read: the source may have been edited while it synced.
            sourceDao.getById(sourceId)?.let { now ->
                sourceDao.update(
                    now.copy(
                        lastSyncAt = System.currentTimeMillis(),
                        epgUrl = now.epgUrl?.ifBlank { null } ?: guideUrl,
                        serverTimeZone = serverTimeZone ?: now.serverTimeZone,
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

    /** The zone an Xtream server reports, which catch-up times follow in "provider" mode; null when it tells none. */
    private suspend fun serverTimeZoneOf(source: SourceEntity): String? = try {
        xtreamSyncer.xtream.accountInfo(source).serverTimeZone
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    /** With "Hide new categories" on for a profile, the categories a later sync added start hidden for it. */
    private suspend fun hideNewCategories(categories: List<CategoryEntity>) {
        if (categories.isEmpty()) return
        for (profile in profileDao.getAllOnce()) {
            if (!settings.hideNewCategoriesDefault(profile.id).first()) continue
            categories.forEach { customizations.setCategoryHidden(profile.id, it.type, CustomizeKeys.category(it), true) }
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

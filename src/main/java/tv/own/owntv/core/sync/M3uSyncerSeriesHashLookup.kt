package tv.own.owntv.core.sync

import tv.own.owntv.core.database.entity.ContentHashProjection

/**
 * Loads the stored content hashes of all series of a source.
 */
internal suspend fun seriesHashLookup(syncer: M3uSyncer, sourceId: Long): List<ContentHashProjection> =
    syncer.seriesDao.contentHashesForSource(sourceId)

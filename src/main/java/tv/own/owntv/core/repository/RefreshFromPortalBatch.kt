package tv.own.owntv.core.repository

import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.stalker.StalkerEpgLoader

/** Persists one batch of Stalker rows under a single DAO call. */
internal suspend fun EpgRepository.upsertPortalBatch(
    batch: List<StalkerEpgLoader.Row>,
    storeId: Long,
    guideKeys: Map<String, String>,
) {
    // Every row in the batch is mapped before anything is written, so a mapping failure leaves the
    // store untouched.
    val entities = batch.map { row ->
        // The portal's epg channel id is mapped to its guide key, falling
        // back to the raw id when no mapping exists.
        EpgProgrammeEntity(
            sourceId = storeId,
            epgChannelId = guideKeys[row.epgChannelId] ?: row.epgChannelId,
            startMs = row.startMs,
            stopMs = row.stopMs,
            title = row.title,
            description = row.description,
        )
    }
    // One DAO call per batch keeps the write count at one per batch rather than one per row.
    epgDao.upsertProgrammes(entities)
}

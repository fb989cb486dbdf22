/*
 * Runs one stored download by passing only the entity's id to the engine, which reports progress
 * through the callback.
 */
package tv.own.owntv.core.download

import tv.own.owntv.core.database.entity.DownloadEntity

/** Runs one download to completion. */
internal suspend fun downloadJob(
    engine: DownloadEngine,
    entity: DownloadEntity,
    report: (DownloadProgress) -> Unit,
) {
    engine.runDownload(entity.id, report)
}

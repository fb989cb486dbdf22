/*
 * Deletes the series of one source whose remote ids are in the given list, using the series DAO.
 */
package tv.own.owntv.core.sync

internal class SeriesRemoteIdsDeleter(private val syncer: M3uSyncer) {
    suspend operator fun invoke(
        sourceId: Long,
        ids: List<String>,
    ) {
        syncer.seriesDao.deleteByRemoteIds(sourceId, ids)
    }
}

/*
 * Fetches the remote ids of one source's stored series through the syncer's series DAO.
 */
package tv.own.owntv.core.sync

internal class SeriesRemoteIds(private val syncer: M3uSyncer) {
    suspend operator fun invoke(sourceId: Long) = syncer.seriesDao.remoteIdsForSource(sourceId)
}

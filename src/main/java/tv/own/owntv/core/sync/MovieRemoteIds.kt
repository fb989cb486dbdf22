/*
 * Fetches the remote ids of one source's stored movies through the syncer's movie DAO.
 */
package tv.own.owntv.core.sync

internal class MovieRemoteIds(private val syncer: M3uSyncer) {
    suspend operator fun invoke(sourceId: Long) = syncer.movieDao.remoteIdsForSource(sourceId)
}

/*
 * Fetches the stored movie content hashes for one source through the syncer's movie DAO.
 */
package tv.own.owntv.core.sync

internal class MovieHashLookup(private val syncer: M3uSyncer) {
    suspend operator fun invoke(sourceId: Long) = syncer.movieDao.contentHashesForSource(sourceId)
}

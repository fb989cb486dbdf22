/*
 * Deletes the movies of one source whose remote ids are in the given list, using the movie DAO.
 */
package tv.own.owntv.core.sync

internal class MovieRemoteIdsDeleter(private val syncer: M3uSyncer) {
    suspend operator fun invoke(
        sourceId: Long,
        ids: List<String>,
    ) {
        syncer.movieDao.deleteByRemoteIds(sourceId, ids)
    }
}

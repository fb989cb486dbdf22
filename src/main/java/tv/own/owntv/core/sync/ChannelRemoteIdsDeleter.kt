/*
 * Deletes the channels of one source whose remote ids are in the given list, using the channel
 * DAO.
 */
package tv.own.owntv.core.sync

internal class ChannelRemoteIdsDeleter(private val syncer: M3uSyncer) {
    suspend operator fun invoke(
        sourceId: Long,
        ids: List<String>,
    ) {
        syncer.channelDao.deleteByRemoteIds(sourceId, ids)
    }
}

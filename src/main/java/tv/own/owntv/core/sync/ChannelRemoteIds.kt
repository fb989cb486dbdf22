/*
 * Fetches the remote ids of one source's stored channels through the syncer's channel DAO.
 */
package tv.own.owntv.core.sync

internal class ChannelRemoteIds(private val syncer: M3uSyncer) {
    suspend operator fun invoke(sourceId: Long) = syncer.channelDao.remoteIdsForSource(sourceId)
}

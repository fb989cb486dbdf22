/*
 * Fetches the stored channel content hashes for one source through the syncer's channel DAO.
 */
package tv.own.owntv.core.sync

internal class ChannelHashLookup(private val syncer: M3uSyncer) {
    suspend operator fun invoke(sourceId: Long) = syncer.channelDao.contentHashesForSource(sourceId)
}

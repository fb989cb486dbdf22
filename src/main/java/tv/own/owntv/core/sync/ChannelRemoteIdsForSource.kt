package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.ChannelDao

/**
 * Returns every channel's `remote_id` for a source.
 *
 * @param channelDao DAO for the `channels` table.
 */
class ChannelRemoteIdsForSource(
    private val channelDao: ChannelDao,
) {
    /**
     * The result covers only channels of sourceId, not those of any other source.
     */
    suspend operator fun invoke(sourceId: Long): List<String> =
        channelDao.remoteIdsForSource(sourceId)
}

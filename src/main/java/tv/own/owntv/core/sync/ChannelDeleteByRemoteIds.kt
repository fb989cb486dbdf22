package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.ChannelDao

/**
 * Deletes channels by their `remote_id` string values within a single source.
 *
 * @param channelDao DAO for the `channels` table.
 */
class ChannelDeleteByRemoteIds(
    private val channelDao: ChannelDao,
) {
    /**
     * @param sourceId Source whose channels should be deleted.
     * @param remoteIds `remote_id` strings of the channels to delete.
     */
    suspend operator fun invoke(sourceId: Long, remoteIds: List<String>) {
        // sourceId scopes the delete, so channels with the same remote_id under other sources are
        // left untouched.
        channelDao.deleteByRemoteIds(sourceId, remoteIds)
    }
}

package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.entity.ChannelEntity

/**
 * Bulk-updates channel rows.
 *
 * @param channelDao DAO for the `channels` table.
 */
class ChannelUpdateAll(
    private val channelDao: ChannelDao,
) {
    /**
     * The whole list is handed to the DAO in one call, not row by row.
     */
    suspend operator fun invoke(channels: List<ChannelEntity>) {
        channelDao.updateAll(channels)
    }
}

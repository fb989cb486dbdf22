/*
 * Fetches the content-hash projections of one source's channels by passing the source id straight
 * to the channel DAO.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.entity.ContentHashProjection

class ChannelContentHashesForSource(
    private val channelDao: ChannelDao,
) {
    /**
     * Returns the DAO's list for sourceId unchanged.
     */
    suspend operator fun invoke(sourceId: Long): List<ContentHashProjection> =
        channelDao.contentHashesForSource(sourceId)
}

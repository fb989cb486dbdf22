package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.ChannelDao

/**
 * Returns the `remote_id`s of a source's channels that belong to the given
 * categories.
 */
class ChannelRemoteIdsInCategories(
    private val channelDao: ChannelDao,
) {
    /**
     * Only channels of sourceId whose category appears in categoryIds are returned.
     */
    suspend operator fun invoke(sourceId: Long, categoryIds: List<Long>): List<String> =
        channelDao.remoteIdsInCategories(sourceId, categoryIds)
}

package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.ChannelDao

/**
 * Applies range-based `sort_order` delta updates: each range is a contiguous
 * block of sort orders sharing the same delta.
 *
 * @param channelDao DAO for the `channels` table.
 */
class ChannelApplyPositionRanges(
    private val channelDao: ChannelDao,
) {
    /**
     * @param sourceId  Source whose channels are being reordered.
     * @param ranges    Contiguous-range deltas, split into parallel lists.
     */
    suspend operator fun invoke(sourceId: Long, ranges: List<PositionRange>) {
        // All three lists map the same ranges list, so entry i of each list describes one range.
        // sourceId limits the shift to this source.
        channelDao.applyPositionRanges(
            sourceId,
            ranges.map { it.fromSortOrder },
            ranges.map { it.toSortOrder },
            ranges.map { it.delta },
        )
    }
}

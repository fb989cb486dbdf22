package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.ChannelDao

/**
 * Applies individual `sort_order` updates, after splitting the [moves] list
 * into parallel id and sort-order lists.
 *
 * @param channelDao DAO for the `channels` table.
 */
class ChannelApplyPositionMoves(
    private val channelDao: ChannelDao,
) {
    /**
     * @param moves Individual `(channelId, sortOrder)` moves to apply.
     */
    suspend operator fun invoke(moves: List<PositionMove>) {
        // Both lists are built from the same moves list, so entry i of ids pairs with entry i of
        // sort orders.
        channelDao.applyPositionMoves(
            moves.map { it.id },
            moves.map { it.sortOrder },
        )
    }
}

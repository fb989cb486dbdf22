/*
 * Picks the channel snapshot for a live rail key from the given sources, capped at 2000: favorites
 * in the context profile's "__fav__" sort order, catch-up channels, or all channels.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.live.LiveKey

internal class ChannelsInRailRaw(
    private val key: LiveKey,
    private val model: LiveViewModel,
    private val c: LiveViewModel.Ctx,
    private val sources: List<Long>,
) {
    suspend fun invoke(): List<ChannelEntity> {
        return when (key) {
            LiveKey.Favorites ->
                model.channelDao.snapshotFavoritesManual(
                    profileId = c.profileId,
                    sortOverrideKey = "__fav__",
                    sourceIds = sources,
                    limit = 2000,
                )
            LiveKey.Catchup ->
                model.channelDao.snapshotCatchup(sources, limit = 2000)
            else ->
                model.channelDao.snapshotAll(sources, limit = 2000)
        }
    }
}

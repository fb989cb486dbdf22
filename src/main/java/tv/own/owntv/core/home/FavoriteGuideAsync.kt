/*
 * Builds the guide slice for favourite channels through liveGuide, but only when that row is
 * visible and set to on-now mode.
 */
package tv.own.owntv.core.home

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.model.HomeConfig
import tv.own.owntv.core.model.HomeLiveRowMode
import tv.own.owntv.core.model.HomeRow

internal suspend fun HomeFeedReader.favoriteGuideAsync(
    config: HomeConfig,
    profileId: Long,
    liveIds: Set<Long>,
    favLive: List<ChannelEntity>,
): GuideSliceState =
    if (HomeRow.FAVORITE_CHANNELS in config.visibleOrder &&
        config.favoriteLiveMode == HomeLiveRowMode.ON_NOW
    ) {
        liveGuide(profileId, liveIds, favLive)
    } else {
        // Any other setup returns a default GuideSliceState and skips the guide lookup.
        GuideSliceState()
    }

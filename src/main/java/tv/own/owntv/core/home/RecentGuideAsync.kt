/*
 * Builds the guide slice for recently watched channels through liveGuide, but only when that row
 * is visible and set to on-now mode.
 */
package tv.own.owntv.core.home

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.model.HomeConfig
import tv.own.owntv.core.model.HomeLiveRowMode
import tv.own.owntv.core.model.HomeRow

internal suspend fun HomeFeedReader.recentGuideAsync(
    config: HomeConfig,
    profileId: Long,
    profileChannelIds: Set<Long>,
    live: List<ChannelEntity>,
): GuideSliceState =
    if (HomeRow.RECENT_CHANNELS in config.visibleOrder &&
        config.recentLiveMode == HomeLiveRowMode.ON_NOW
    ) {
        liveGuide(profileId, profileChannelIds, live)
    } else {
        // Otherwise a default GuideSliceState is returned and liveGuide is skipped.
        GuideSliceState()
    }

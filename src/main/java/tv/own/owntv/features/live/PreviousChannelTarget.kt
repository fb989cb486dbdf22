package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.ChannelEntity

/** The last channel, but only when its source is still part of this screen's ctx; otherwise null. */
internal fun previousChannelTarget(last: ChannelEntity?, ctx: LiveViewModel.Ctx): ChannelEntity? =
    last?.takeIf { it.sourceId in ctx.sourceIds }

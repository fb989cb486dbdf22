/*
 * Returns the catch-up URL for one programme on a channel by delegating wholly to catchupUrlFor.
 */
package tv.own.owntv.features.epg

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity

internal suspend fun EpgViewModel.playCatchupUrl(
    channel: ChannelEntity,
    programme: EpgProgrammeEntity,
): String? = catchupUrlFor(channel, programme)

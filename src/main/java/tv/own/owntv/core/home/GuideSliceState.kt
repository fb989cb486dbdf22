package tv.own.owntv.core.home

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity

/** The on-now slice of the guide a home channel row shows: its channels, the programme on each, and when. */
data class GuideSliceState(
    val channels: List<ChannelEntity> = emptyList(),
    val programmeByChannel: Map<Long, EpgProgrammeEntity> = emptyMap(),
    val now: Long = 0L,
)

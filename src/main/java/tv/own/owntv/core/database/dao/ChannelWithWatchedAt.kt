package tv.own.owntv.core.database.dao

import androidx.room.Embedded
import tv.own.owntv.core.database.entity.ChannelEntity

/** A channel with the time the profile last watched it. */
data class ChannelWithWatchedAt(
    @Embedded val channel: ChannelEntity,
    val watchedAt: Long,
)

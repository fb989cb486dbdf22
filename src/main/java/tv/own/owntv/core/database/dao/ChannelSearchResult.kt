package tv.own.owntv.core.database.dao

import androidx.room.Embedded
import tv.own.owntv.core.database.entity.ChannelEntity

/** A channel found by the full-text search. */
data class ChannelSearchResult(
    @Embedded val channel: ChannelEntity,
)

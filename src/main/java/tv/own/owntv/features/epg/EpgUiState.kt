/*
 * Immutable state for the program guide screen, holding channels, a time window and current time;
 * defaults begin loading with no channels.
 */
package tv.own.owntv.features.epg

import tv.own.owntv.core.database.entity.ChannelEntity

data class EpgUiState(
    val channels: List<ChannelEntity> = emptyList(),
    val windowStart: Long = 0L,
    val windowEnd: Long = 0L,
    val now: Long = 0L,
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val message: EpgMessage? = null,
    val hasEpgSources: Boolean = true,
)

package tv.own.owntv.player

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tv.own.owntv.core.database.entity.ChannelEntity

/**
 * Remembers the channel that was watched before the current one.
 */
class ChannelRecall {
    private var current: ChannelEntity? = null

    private val _previous = MutableStateFlow<ChannelEntity?>(null)
    val previous: StateFlow<ChannelEntity?> = _previous.asStateFlow()

    /**
     * Note that [channel] is now playing.
     *
     * When it differs from the current channel, the old current becomes [previous].
     */
    fun onWatched(channel: ChannelEntity) {
        val was = current
        current = channel
        // Channels are compared by id, so watching the same channel again leaves previous
        // untouched. The first call only sets current.
        if (was != null && was.id != channel.id) _previous.value = was
    }
}

package tv.own.owntv.player

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * App-wide playback session state: whether the main player has an item playing ([active]) and the
 * shell's previous-channel action for the remote's recall key.
 */
class PlaybackSession(context: Context) {
    val active = MutableStateFlow(false)

    var livePrevious: (() -> Unit)? = null
}

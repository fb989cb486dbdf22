package tv.own.owntv.ui.components

import android.util.Log

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackQuality
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

/**
 * Tries the trailer keys in order and moves to the next after each error. keys must not be empty
 * and keyIndex must be in range, since every callback indexes keys with it.
 */
internal class TrailerPlayerListener(
    private val keys: List<String>,
    private val player: MutableState<YouTubePlayer?>,
    private val keyIndex: MutableIntState,
    private val currentSec: MutableFloatState,
    private val durationSec: MutableFloatState,
    private val failed: MutableState<Boolean>,
    private val reportedPlaybackQuality: MutableState<PlaybackQuality?>,
    private val onExit: () -> Unit,
    private val playing: MutableState<Boolean>,
) : AbstractYouTubePlayerListener() {
    override fun onReady(youTubePlayer: YouTubePlayer) {
        // Published before loading so callers can control playback; the disposer sets it back to
        // null.
        player.value = youTubePlayer
        youTubePlayer.loadVideo(keys[keyIndex.intValue], 0f)
    }

    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
        // Only write when the floored second changes, so only one
        // recomposition happens per displayed tick.
        val wholeSecond = second.toInt().coerceAtLeast(0)
        if (currentSec.floatValue.toInt() != wholeSecond) {
            currentSec.floatValue = wholeSecond.toFloat()
        }
    }

    override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
        // Stored as reported, not floored like the current second.
        durationSec.floatValue = duration
    }

    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerError) {
        Log.w("TrailerPlayer", "trailer error key=${keys[keyIndex.intValue]} error=$error")
        // Advance to the next candidate trailer key; mark the trailer as
        // failed once every key has been tried.
        if (keyIndex.intValue < keys.lastIndex) {
            keyIndex.intValue += 1
            // Reset so the scrubber doesn't show a stale leftover from
            // the previous video during the new one's load.
            currentSec.floatValue = 0f
            durationSec.floatValue = 0f
            youTubePlayer.loadVideo(keys[keyIndex.intValue], 0f)
        } else {
            // keyIndex stays on the last key, so later errors log that key and leave failed true.
            failed.value = true
        }
    }

    override fun onPlaybackQualityChange(
        youTubePlayer: YouTubePlayer,
        playbackQuality: PlaybackQuality,
    ) {
        reportedPlaybackQuality.value = playbackQuality
    }

    override fun onStateChange(
        youTubePlayer: YouTubePlayer,
        state: PlayerState,
    ) {
        // ENDED exits the player; PLAYING / PAUSED update the playing state.
        when (state) {
            PlayerState.ENDED -> onExit()
            // Buffering and other states leave playing unchanged, so it keeps its last value.
            PlayerState.PLAYING -> playing.value = true
            PlayerState.PAUSED -> playing.value = false
            else -> Unit
        }
    }
}

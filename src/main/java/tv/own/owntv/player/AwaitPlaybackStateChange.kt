/*
 * Waits for steady playback to stop, then waits until it resumes unbuffered or fails.
 */
package tv.own.owntv.player

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

internal suspend fun awaitPlaybackStateChange(
    isPlaying: State<Boolean>,
    buffering: State<Boolean>,
    error: State<PlaybackFailure?>,
): Boolean {
    // This first wait ends at once if playback is already paused, buffering or failed.
    snapshotFlow { isPlaying.value && !buffering.value && error.value == null }
        .first { !it }
    return snapshotFlow { (isPlaying.value && !buffering.value) || error.value != null }
        .first { it }
}

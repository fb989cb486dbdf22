package tv.own.owntv.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Whether the playback locks should be held: media is playing on mpv (not ExoPlayer),
 * no playback failure is surfaced and [backgroundFlow] is set.
 */
internal fun playbackGate(
    playingFlow: Flow<Boolean>,
    exoFlow: Flow<Boolean>,
    failureFlow: Flow<PlaybackFailure?>,
    backgroundFlow: Flow<Boolean>,
): Flow<Boolean> = combine(playingFlow, exoFlow, failureFlow, backgroundFlow) { playing, exo, error, background ->
    playing && !exo && error == null && background
}

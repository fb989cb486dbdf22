package tv.own.owntv.features.multiview

import kotlinx.coroutines.delay

import tv.own.owntv.player.LivePreviewEngine

// 12 s after a tile starts, if it's still not playing and no error is reported, mark the tile
// as refused for hitting the device limit.
internal suspend fun checkDeviceLimit(playing: Boolean, engine: LivePreviewEngine, state: MultiviewState, index: Int) {
    if (!playing) {
        delay(12_000)
        // Re-read after the wait; a reported error is a different failure and is not marked as
        // refused.
        if (engine.error.value == null && !engine.isPlaying.value) state.refuseDeviceLimit(index)
    }
}

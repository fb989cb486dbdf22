package tv.own.owntv.player

import android.util.Log
import kotlinx.coroutines.delay

/**
 * Measures the frame rate from mpv's `est-vf-fps` when no container fps is known.
 *
 * Waits 6 s after the load, then samples up to 5 times, 2 s apart, until
 * [MeasuredFps.settle] accepts the current read against the previous one. Stops
 * early when a newer load has started or a frame rate has already been set.
 */
internal suspend fun measureVideoFps(gen: Int, player: OwnTVPlayer) {
    // The first read waits 6 s after the load; later reads are 2 s apart, so at most five reads
    // span 6 to 14 s.
    delay(6_000L)
    var previous: Float? = null
    repeat(5) { attempt ->
        if (attempt > 0) delay(2_000L)
        if (gen != player.loadGeneration) return
        // A frame rate that has already been set wins, and measuring stops without overwriting it.
        if (player._videoFps.value != null) return
        val current = player.readVfFps()
        val snapped = MeasuredFps.settle(previous, current)
        if (snapped != null) {
            Log.i(
                "OwnTVPlayer",
                "measured fps: est-vf-fps=$current -> ${snapped}fps " +
                    "(no container-fps)",
            )
            player._videoFps.value = snapped
            player.updateStreamChips()
            return
        }
        // Each read is judged only against the read just before it; the first has no previous
        // read.
        previous = current
    }
}

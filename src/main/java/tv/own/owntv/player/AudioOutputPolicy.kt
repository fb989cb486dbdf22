package tv.own.owntv.player

import android.util.Log
import kotlin.jvm.Volatile
import tv.own.owntv.core.player.SurroundMode

/**
 * Process-wide audio policy that can force stereo output for the rest of the session.
 */
object AudioOutputPolicy {

    private const val TAG = "AudioOutputPolicy"

    @Volatile var stereoLatched: Boolean = false
        private set
    @Volatile var latchReason: String? = null
        private set

    /** True when [mode] asks for more than stereo and the session hasn't been latched down to stereo. */
    fun allowsMultichannel(mode: SurroundMode): Boolean =
        mode != SurroundMode.STEREO && !stereoLatched

    /** Forces stereo for the rest of the session; only the first reason is kept. */
    fun latchStereo(reason: String) {
        // The early return keeps the first reason and logs the warning once per latch.
        if (stereoLatched) return
        stereoLatched = true
        latchReason = reason
        Log.w(TAG, "forcing stereo for this session: $reason")
    }

    /**
     * After this, allowsMultichannel depends only on the requested mode again.
     */
    fun clearLatch() {
        stereoLatched = false
        latchReason = null
    }

    const val NO_AUDIO_GRACE_MS = 6_000L
    const val UNDERRUN_WINDOW_MS = 10_000L
    const val UNDERRUN_LIMIT = 4
}

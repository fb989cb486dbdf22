package tv.own.owntv.player

import android.media.audiofx.DynamicsProcessing
import android.util.Log

/**
 * Process-wide night mode (compression of loud peaks) and volume levelling, applied to each
 * player's audio session.
 */
object AudioDynamics {
    @Volatile var nightMode: Boolean = false
        private set
    @Volatile var levelling: Boolean = false
        private set

    fun setNightMode(on: Boolean) { nightMode = on }

    fun setLevelling(on: Boolean) { levelling = on }

    /** A limiter on [audioSessionId] when either mode is on, else null. */
    fun attach(audioSessionId: Int): DynamicsProcessing? {
        if (!nightMode && !levelling) return null
        return runCatching {
            DynamicsProcessing(0, audioSessionId, null).apply {
                val threshold = if (nightMode) -24f else -12f
                setLimiterAllChannelsTo(
                    DynamicsProcessing.Limiter(true, true, 0, 1f, 60f, 4f, threshold, 0f),
                )
                enabled = true
            }
        }.onFailure { Log.w("AudioDynamics", "no dynamics on session $audioSessionId: ${it.message}") }
            .getOrNull()
    }
}

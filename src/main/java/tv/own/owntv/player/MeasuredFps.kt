package tv.own.owntv.player

import kotlin.math.abs

/** Frame rates measured from the decoder output, snapped to the standard broadcast rates. */
object MeasuredFps {
    private val STANDARD = floatArrayOf(23.976f, 24f, 25f, 29.97f, 30f, 47.952f, 48f, 50f, 59.94f, 60f)

    /** The standard rate within 0.1 of [fps], or null. */
    fun snap(fps: Float?): Float? = fps?.let { f -> STANDARD.filter { abs(it - f) < 0.1f }.minByOrNull { abs(it - f) } }

    /** A rate once two reads in a row snap to the same standard rate, else null. */
    fun settle(previous: Float?, current: Float?): Float? {
        val now = snap(current) ?: return null
        return if (snap(previous) == now) now else null
    }
}

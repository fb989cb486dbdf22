package tv.own.owntv.core.settings

import kotlin.math.roundToInt

/** Bounds of the guide's channel/EPG column split. */
object GuideWidthLimits {
    const val STEP = 5
    val defaults = GuideWidthShares(channels = 30, epg = 70)

    /** The channel share on the nearest 5 within 10..90. */
    fun snap(channels: Int): Int = ((channels / STEP.toFloat()).roundToInt() * STEP).coerceIn(10, 90)
}

package tv.own.owntv.core.theme

/** Allowed range of the UiZoom percentage. */
object UiZoom {
    const val MIN = 70
    const val MAX = 130
    const val DEFAULT = 100

    fun clamp(percent: Int): Int = percent.coerceIn(MIN, MAX)
}

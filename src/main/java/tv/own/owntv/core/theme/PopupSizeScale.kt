package tv.own.owntv.core.theme

/** Allowed range of the PopupSizeScale percentage. */
object PopupSizeScale {
    const val MIN = 80
    const val MAX = 130
    const val DEFAULT = 100

    fun clamp(percent: Int): Int = percent.coerceIn(MIN, MAX)
}

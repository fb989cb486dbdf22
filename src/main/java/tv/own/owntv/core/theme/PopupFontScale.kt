package tv.own.owntv.core.theme

/** Allowed range of the PopupFontScale percentage. */
object PopupFontScale {
    const val MIN = 80
    const val MAX = 140
    const val DEFAULT = 100

    fun clamp(percent: Int): Int = percent.coerceIn(MIN, MAX)
}

package tv.own.owntv.core.theme

/** Allowed range of the UiFontScale percentage. */
object UiFontScale {
    const val MIN = 60
    const val MAX = 140
    const val DEFAULT = 100

    fun clamp(percent: Int): Int = percent.coerceIn(MIN, MAX)
}

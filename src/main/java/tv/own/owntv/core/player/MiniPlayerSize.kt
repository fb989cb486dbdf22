package tv.own.owntv.core.player

/** The mini player's width, in percent of the screen width. */
object MiniPlayerSize {
    const val MIN = 10
    const val MAX = 50

    /** The sizes the size button steps through. */
    private val STEPS = listOf(15, 25, 35, 50)

    fun clamp(percent: Int): Int = percent.coerceIn(MIN, MAX)

    /** The first step above [current], or back to the smallest after the largest. */
    fun next(current: Int): Int = STEPS.firstOrNull { it > current } ?: STEPS.first()
}

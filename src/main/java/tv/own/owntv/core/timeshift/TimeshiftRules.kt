package tv.own.owntv.core.timeshift

/** Bounds of the local timeshift buffer. */
object TimeshiftRules {
    const val MIN_WINDOW_MINUTES = 5
    const val MAX_WINDOW_MINUTES = 120
    const val DEFAULT_WINDOW_MINUTES = 30

    /** The stored window: [minutes] kept within the allowed bounds. */
    fun windowMinutesOf(minutes: Int): Int = minutes.coerceIn(MIN_WINDOW_MINUTES, MAX_WINDOW_MINUTES)
}

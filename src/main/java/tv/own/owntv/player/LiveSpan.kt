package tv.own.owntv.player

/**
 * One contiguous segment of a live window, expressed as fractions of the player timeline
 * ([startFrac]..[endFrac]).
 */
data class LiveSpan(val startFrac: Float, val endFrac: Float)

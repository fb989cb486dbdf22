package tv.own.owntv.player

/** A titled tick on the scrub track, spanning [startFrac] to [endFrac] as fractions of the track. */
data class LiveTick(val title: String, val startFrac: Float, val endFrac: Float)

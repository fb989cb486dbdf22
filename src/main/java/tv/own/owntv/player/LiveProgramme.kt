package tv.own.owntv.player

/**
 * One EPG programme as seen by the preview player: its start and stop times
 * in milliseconds and its title.
 */
data class LiveProgramme(
    val startMs: Long,
    val stopMs: Long,
    val title: String,
)

package tv.own.owntv.features.home

/** The Home row's focus target. */
data class ContinueTarget(
    val kind: ContinueKind,
    val name: String,
    val action: ContinueAction,
    val channelId: Long = -1L,
    val movieId: Long = -1L,
    val seriesId: Long = -1L,
    val episodeId: Long = -1L,
    val positionMs: Long = 0L,
)

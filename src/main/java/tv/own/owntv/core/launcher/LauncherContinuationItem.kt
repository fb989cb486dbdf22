package tv.own.owntv.core.launcher

/**
 * One entry of the continue-watching row. For a movie both ids are the movie; for an episode
 * [sourceItemId] is the series and [targetItemId] the episode; for live both are the channel.
 */
data class LauncherContinuationItem(
    val kind: LauncherContinuationKind,
    val sourceItemId: Long,
    val targetItemId: Long,
    val title: String,
    val subtitle: String? = null,
    val imageUrl: String? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val lastEngagementMs: Long,
)

package tv.own.owntv.features.home

import tv.own.owntv.core.launcher.LauncherContinuationItem

private class ContinueEpisodeHandler(
    private val onPlayEpisode: (Long, Long, Long) -> Unit,
) : (LauncherContinuationItem) -> Unit {
    override fun invoke(it: LauncherContinuationItem) {
        // Passes the target item id and saved position as the second and third arguments.
        onPlayEpisode(0L, it.targetItemId, it.positionMs)
    }
}

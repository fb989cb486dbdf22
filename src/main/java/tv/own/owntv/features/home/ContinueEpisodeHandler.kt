package tv.own.owntv.features.home

import tv.own.owntv.core.launcher.LauncherContinuationItem

internal class ContinueEpisodeHandler(
    private val onPlayEpisode: (Long, Long, Long) -> Unit,
) : (LauncherContinuationItem) -> Unit {
    override fun invoke(it: LauncherContinuationItem) {
        // The series (the item's source id), the episode (its target id) and the saved position.
        onPlayEpisode(it.sourceItemId, it.targetItemId, it.positionMs)
    }
}

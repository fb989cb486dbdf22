/*
 * Adapts a continuation item into a movie play call with its source id and saved position.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.launcher.LauncherContinuationItem

internal class ContinueMovieHandler(
    private val onPlayMovie: (Long, Long) -> Unit,
) : (LauncherContinuationItem) -> Unit {
    override fun invoke(it: LauncherContinuationItem) {
        onPlayMovie(it.sourceItemId, it.positionMs)
    }
}

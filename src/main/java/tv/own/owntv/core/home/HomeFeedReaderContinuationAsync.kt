/*
 * Loads continuation items for the profile given at construction by delegating to the reader's
 * planner.
 */
package tv.own.owntv.core.home

import tv.own.owntv.core.launcher.LauncherContinuationItem

/**
 * Async wrapper for continuation items ([LauncherContinuationItem]).
 */
class HomeFeedReaderContinuationAsync(
    private val reader: HomeFeedReader,
    private val profileId: Long,
) {
    suspend fun load(): List<LauncherContinuationItem> =
        reader.planner.buildContinuationItems(profileId)
}

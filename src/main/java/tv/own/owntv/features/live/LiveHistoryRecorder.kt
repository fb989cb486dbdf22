/*
 * Records a live channel view in the current profile's watch history, after a 5-second delay
 * unless immediate is set. It then asks the launcher integration repository to refresh the
 * recent-live entries for that profile.
 */
package tv.own.owntv.features.live

import android.util.Log
import kotlinx.coroutines.delay
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType

internal class LiveHistoryRecorder(
    private val immediate: Boolean,
    private val model: LiveViewModel,
    private val channel: ChannelEntity,
) {
    suspend operator fun invoke() {
        // Ohne immediate erst nach 5 s in die History schreiben.
        if (!immediate) delay(5_000L)
        // Without a current profile, nothing is recorded and the launcher refresh is skipped as
        // well.
        val pid = model.currentProfileId() ?: return
        Log.d("OwnTVHome", "ensurePlaying history profile=$pid channelId=${channel.id}")
        runCatching {
            model.historyDao.record(WatchHistoryEntity(
                profileId = pid,
                mediaType = MediaType.LIVE,
                contentId = channel.id,
            ))
        }.onFailure { error ->
            Log.w("OwnTVHome", "ensurePlaying history record failed channelId=${channel.id} profile=$pid", error)
        }
        // Runs even when recording failed, and any exception it throws is swallowed without
        // logging.
        runCatching { model.launcherIntegrationRepository.refreshRecentLive(pid) }
    }
}

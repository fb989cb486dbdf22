/*
 * Suspends for the given delay, clears pendingZapTuneJob, then starts tuning the channel.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.delay
import tv.own.owntv.core.database.entity.ChannelEntity

internal suspend fun LiveViewModel.zapToAfterDelay(delayMs: Long, channel: ChannelEntity) {
    delay(delayMs)
    pendingZapTuneJob = null
    startTune(channel)
}

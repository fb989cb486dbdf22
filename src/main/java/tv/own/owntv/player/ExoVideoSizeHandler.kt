package tv.own.owntv.player

import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first

/** Exo listener onVideoSize: waits for the next heartbeat beat, then
 *  refreshes the stream chips (gen+active guarded). */
internal suspend fun OwnTVPlayer.handleExoVideoSize(gen: Int) {
    // drop(1) skips the first value received, so the refresh waits for a later beat.
    PlayerHeartbeat.beat.drop(1).first()
    if (gen == loadGeneration && exoActive) {
        updateStreamChips()
    }
}

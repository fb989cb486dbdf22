package tv.own.owntv.player

import kotlinx.coroutines.delay

/** Re-open the stream after a brief settle delay, unless another load started. */
internal suspend fun OwnTVPlayer.reloadAfterRescue(gen: Int, url: String, positionMs: Long) {
    delay(200L)
    // A newer load during the 200 ms wait makes this reload stale.
    if (gen != loadGeneration) return
    loadUrl(url, meta = currentMetaSnapshot(), isLive = isLiveContent(), startPositionMs = positionMs, startPaused = true, httpHeaders = item.httpHeaders)
}

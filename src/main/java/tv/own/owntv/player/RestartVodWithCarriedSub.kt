package tv.own.owntv.player

import kotlinx.coroutines.delay

/** Restart a VOD url with a carried Exo subtitle after a short delay, unless another load started. */
internal suspend fun OwnTVPlayer.restartVodWithCarriedSub(gen: Int, url: String, carrySub: TrackOption) {
    delay(600)
    // A newer load during the 600 ms wait wins.
    if (gen != loadGeneration) return
    // The pending seek and paused flags are not reset here.
    pendingUrl = url
    load.pendingExoSub = carrySub
    load.pendingExoStart = true
    _surfaceResetToken.value += 1  // restart on a fresh surface
}

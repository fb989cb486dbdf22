package tv.own.owntv.player

import kotlinx.coroutines.delay

/** Re-start ExoPlayer on a fresh surface after a short delay, unless another load started or the url changed. */
internal suspend fun OwnTVPlayer.restartExoOnFreshSurface(generation: Int, url: String, pos: Long, sub: TrackOption) {
    delay(600L)
    // Skip if a newer load started, Exo went inactive, or the url changed during the wait.
    if (generation != loadGeneration || !exoActive || currentUrl != url) return
    pendingUrl = url
    load.pendingSeekMs      = pos
    load.pendingStartPaused = false
    load.pendingExoSub      = sub
    load.pendingExoStart    = true
    // The pending fields are set before this bump, which triggers the restart.
    _surfaceResetToken.value += 1
}

package tv.own.owntv.player

import kotlinx.coroutines.delay

/** Hand off to Exo at [pos] with subtitle [sub] after a short delay, if
 *  [gen] is still the current [loadGeneration]: sets the pending gates and
 *  bumps the surface reset token. */
internal suspend fun OwnTVPlayer.handoffToExo(gen: Int, url: String, pos: Long, sub: TrackOption?) {
    // 600 ms, versus 500 ms in the VOD fallback; the gen check follows the wait.
    delay(600)
    // Superseded before the hand-off could fire — re-arming pendingExoStart
    // here would start a stale Exo session for a source the user already left.
    if (gen != loadGeneration) return
    pendingUrl = url
    load.pendingSeekMs = pos
    load.pendingStartPaused = false
    // The chosen subtitle carries over here, unlike the VOD fallback, which passes null.
    load.pendingExoSub = sub
    load.pendingExoStart = true
    _surfaceResetToken.value = _surfaceResetToken.value + 1
}

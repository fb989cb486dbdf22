package tv.own.owntv.player

import kotlinx.coroutines.delay

/** Hand off to Exo at [pos] within [url] after a short delay, if [gen] is
 *  still the current [loadGeneration]: sets the pending gates and bumps the
 *  surface reset token. */
internal suspend fun OwnTVPlayer.fallbackToExoVod(gen: Int, url: String, pos: Long) {
    // Fixed wait; the gen check below catches loads started during it.
    delay(500)
    // Superseded during the 500 ms delay — abort rather than hand off on
    // behalf of a dead source.
    if (gen != loadGeneration) return
    pendingUrl = url
    load.pendingSeekMs = pos
    // No subtitle carried over; start playing
    load.pendingExoSub = null
    load.pendingStartPaused = false
    load.pendingExoStart = true
    // Bumped last, so anything reacting to the token sees the pending values already set.
    _surfaceResetToken.value = _surfaceResetToken.value + 1
}

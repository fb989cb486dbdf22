package tv.own.owntv.player

/** Exo listener onEnded: forwards to onExoEnded. */
internal suspend fun OwnTVPlayer.handleExoEnded() {
    // Suspend call, so the caller's coroutine waits until onExoEnded completes.
    onExoEnded()
}

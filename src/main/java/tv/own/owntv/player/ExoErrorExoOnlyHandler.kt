package tv.own.owntv.player

/** Exo listener onError: forwards [failure] to failExoOnly. */
internal suspend fun OwnTVPlayer.handleExoErrorExoOnly(failure: PlaybackFailure) {
    // This handler never falls back to mpv; it only calls failExoOnly.
    failExoOnly(failure)
}

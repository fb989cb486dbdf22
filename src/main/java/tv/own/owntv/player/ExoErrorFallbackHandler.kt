package tv.own.owntv.player

/** Exo listener onError: hands [failure] to fallbackToMpvVod. */
internal suspend fun OwnTVPlayer.handleExoErrorFallback(failure: PlaybackFailure) {
    // The same failure object is passed unchanged into the mpv VOD fallback.
    fallbackToMpvVod(failure)
}

package tv.own.owntv.player

/** Exo listener onError: both engines failed → failBothEngines. */
internal suspend fun OwnTVPlayer.handleExoErrorBoth(failure: PlaybackFailure) {
    // No further engine switch is attempted here; both engines already failed.
    failBothEngines(failure)
}

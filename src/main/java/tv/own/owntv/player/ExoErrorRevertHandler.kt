package tv.own.owntv.player

/** Exo listener onError: revert to mpv. */
internal suspend fun OwnTVPlayer.handleExoErrorRevert(failure: PlaybackFailure) {
    // The Exo failure is passed through unchanged to the revert path.
    revertToMpv(failure)
}

package tv.own.owntv.player

// The outcome of the mpv live preview: a reported engine failure fails it,
// visible playback succeeds, and otherwise there is no outcome yet.
// `error` is the latched engine failure; `playbackStarted` is whether
// playback has begun.
fun mpvOutcomeOf(playbackStarted: Boolean, error: PlaybackFailure?): MpvOutcome? = when {
    // An engine error takes precedence even after playback has started, so a latched failure is
    // never reported as success.
    error != null -> MpvOutcome(opened = false, error = error.toString())
    playbackStarted -> MpvOutcome(opened = true, error = null)
    else -> null // no engine error and no frames yet - keep waiting.
}

// Unpacks a LiveRequest into the engine's play call.

fun LivePreviewEngine.play(url: String, muted: Boolean, request: LiveRequest) =
    play(url, muted, request.meta, request.userAgent, request.prerollSecs,
        request.liveBuffer, request.httpHeaders,
        request.drmConfig, request.manifestType, request.directSource)

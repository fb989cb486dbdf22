package tv.own.owntv.player

/** Re-open the current stream in place; live reopens without a start position, VOD at its position. */
internal fun OwnTVPlayer.reloadCurrentInPlace(gen: Int, url: String) {
    if (gen != loadGeneration) return
    val live = isLiveContent()
    // Live passes start 0; VOD resumes paused from the last published position.
    loadUrl(
        url, meta = currentMetaSnapshot(), isLive = live,
        startPositionMs = if (live) 0L else _position.value,
        startPaused = true,
        httpHeaders = item.httpHeaders,
    )
}

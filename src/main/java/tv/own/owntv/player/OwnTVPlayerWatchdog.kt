/*
 * Drives a load watchdog for non-live mpv playback. Once a second it snapshots player and load
 * state into a FilmWatchdog.Tick, asks the FilmWatchdog for a step and acts on it. WAIT keeps
 * polling. PLAYING leaves the loop and hands archive items to watchArchiveStall. Every other step
 * runs one recovery and ends the run: a silent hard reset and reload, an ExoPlayer hand-off, a
 * software or decode rescue, or an error shown to the user. Each pass checks loadGeneration
 * against gen, so a newer load makes this loop exit. The per-item triedOpenReset and
 * triedFrozenReset flags go into later ticks, so the watchdog can see that a reset was already
 * tried.
 */
package tv.own.owntv.player

/**
 * Load watchdog for non-live mpv playback: polls [FilmWatchdog] once a
 * second and runs whatever recovery its step calls for. Runs for load
 * generation [gen] and stands down as soon as a newer load starts.
 */
internal suspend fun OwnTVPlayer.runLoadWatchdog(gen: Int) {
        // The decision ladder lives in [FilmWatchdog]; this function only
        // wires it to the player and runs the recoveries.
        val watchdog = FilmWatchdog()
        // If a newer load started before this coroutine ran, stop now; otherwise the first poll
        // comes one second after the load began watching.
        if (gen != loadGeneration) return
        kotlinx.coroutines.delay(1_000L)
        while (true) {
            // Checked before reading any load fields, so a newer load's state is never judged
            // against this run's watchdog.
            if (gen != loadGeneration) return
            // Live content needs no watchdog.
            if (isLiveContent()) return
            val loadedAt = load.loadStartTime
            val now = android.os.SystemClock.elapsedRealtime()
            // Uses the monotonic elapsedRealtime clock; for example, loadStartTime 10_000 and now
            // 13_500 give elapsed 3_500 ms.
            val elapsed = now - loadedAt
            // decoderHadTime needs strictly more than 4 s since fileLoadedAt: loaded at 20_000, it
            // is false at 24_000 and true at 24_001. noVideoTrack holds when the item is
            // audio-only or no video codec is known yet.
            val tick = FilmWatchdog.Tick(
                now = now,
                elapsedMs = elapsed,
                heightPx = load.currentHeightPx,
                positionMs = _position.value.toLong(),
                playing = _isPlaying.value,
                buffering = _buffering.value,
                fileLoaded = load.fileLoaded,
                decoderHadTime = now - load.fileLoadedAt > 4_000L,
                noVideoTrack = _audioOnly.value || load.currentVideoCodec == null,
                sessionRefused = OwnTVPlayer.isSessionLimitRefusal(load.lastMpvError),
                archive = item.archiveThisItem,
                triedFrozenReset = item.triedFrozenReset,
                triedOpenReset = item.triedOpenReset,
            )
            // The single FilmWatchdog instance lives for this run, so its stillForMs and
            // openedAtPos carry across ticks; the lambda lets the step consult hasVideoBitrate.
            when (watchdog.step(tick) { hasVideoBitrate(this) }) {
                FilmWatchdog.Step.WAIT -> {
                    // Recheck the generation before sleeping, so a superseded run does not wait
                    // another second.
                    if (gen != loadGeneration) return
                    kotlinx.coroutines.delay(1_000L)
                    continue
                }

                // A playing load ends polling; only archives get further watching, below.
                FilmWatchdog.Step.PLAYING -> break

                FilmWatchdog.Step.OPEN_RESET -> {
                    item.triedOpenReset = true
                    android.util.Log.w(
                        "OwnTVPlayer",
                        "watchdog T_OPEN — no FILE_LOADED after ${elapsed}ms, silent hard-reset + retry",
                    )
                    // Captured before hardReset, so the reload reuses the failed load's URL,
                    // pending seek and archive flag.
                    val url = currentUrl
                    val seekMs = load.pendingSeekMs
                    val wasArchive = item.archiveThisItem
                    load.expectingPlayback = false
                    // Buffering stays true across the reset, so the UI shows loading rather than
                    // an error during the silent retry.
                    _buffering.value = true
                    hardReset()
                    // With no URL the reset stands and nothing is reloaded.
                    if (url != null) {
                        kotlinx.coroutines.delay(500L)
                        // resetRetries = false keeps retry bookkeeping across this reload, and
                        // archiveHint is cleared while archiveThisItem keeps the item's flag.
                        loadUrl(
                            url,
                            currentMetaSnapshot(),
                            isLive = isLiveContent(),
                            startPositionMs = seekMs,
                            archiveHint = false,
                            archiveThisItem = wasArchive,
                            resetRetries = false,
                        )
                    }
                    // This run is finished; the reload is a new load with its own generation.
                    return
                }

                // Second open failure: an archive first tries an automatic ExoPlayer hand-off and
                // logs only if that succeeded. Otherwise, or for non-archives, it falls through to
                // a full triggerHardReset rather than the silent hardReset.
                FilmWatchdog.Step.OPEN_AGAIN -> {
                    // T_OPEN twice.
                    if (item.archiveThisItem &&
                        fallbackToExoVod(PlaybackFailure.MpvOpenDecode, isAuto = true)
                    ) {
                        android.util.Log.w(
                            "OwnTVPlayer",
                            "watchdog T_OPEN — archive never opened on mpv after ${elapsed}ms, handing to ExoPlayer",
                        )
                        return
                    }
                    android.util.Log.w(
                        "OwnTVPlayer",
                        "watchdog T_OPEN — no FILE_LOADED after ${elapsed}ms, HARD-RESETTING mpv",
                    )
                    triggerHardReset()
                    return
                }

                FilmWatchdog.Step.NO_FRAME -> {
                    // FILE_LOADED but still no decoded frame.
                    if (tryArchiveSoftwareRescue(
                            "watchdog T_DECODE — archive produced no frame after ${elapsed}ms",
                        )
                    ) {
                        return
                    }
                    android.util.Log.w(
                        "OwnTVPlayer",
                        "watchdog T_DECODE — FILE_LOADED but no frame after ${elapsed}ms, HARD-RESETTING mpv",
                    )
                    triggerHardReset()
                    return
                }

                FilmWatchdog.Step.LOADED_NO_METADATA -> {
                    // Loaded but no metadata: a decoder failure goes down the
                    // rescue ladder; anything else ends in an archive
                    // hand-off or a not-streaming error.
                    val latestMpvErr = load.lastMpvError ?: diagnostics.recentError()
                    // A decoder failure is either recognised from the error text or reported by
                    // hardwareCannotDecodeCurrent.
                    val decoderFailed = OwnTVPlayer.looksLikeDecoderFailure(latestMpvErr) ||
                        hardwareCannotDecodeCurrent()
                    if (decoderFailed) {
                        // Cancelled so the separate video check cannot act while a rescue or error
                        // is in progress.
                        videoCheckJob?.cancel()
                        // Rung A: archive software rescue.
                        if (tryArchiveSoftwareRescue(
                                "watchdog: archive decoder failed ('$latestMpvErr')",
                            )
                        ) {
                            return
                        }
                        // Rung B: decode rescue.
                        if (tryDecodeRescue(
                                "watchdog MOOV-AT-END but decoder failed ('$latestMpvErr')",
                            )
                        ) {
                            return
                        }
                        // Rung C: hand VOD off to ExoPlayer.
                        android.util.Log.w(
                            "OwnTVPlayer",
                            "decoder failure with no rescue rung left — surfacing decode error",
                        )
                        // Cleared before the hand-off, so if it returns false the player is not
                        // left in a loading state under the error.
                        load.expectingPlayback = false
                        _buffering.value = false
                        // Only VOD is offered to ExoPlayer here, and isAuto = false marks this as
                        // the hand-off after the rescues failed.
                        if (!isLiveContent() &&
                            fallbackToExoVod(PlaybackFailure.MpvOpenDecode, isAuto = false)
                        ) {
                            return
                        }
                        // Rung D: surface user-visible decoder-failure error.
                        _error.value = vodErrorMessage(decodeFailureMessage(latestMpvErr))
                        val errReason = latestMpvErr?.let(PlayerErrors::reasonFor)
                        val errMedia = mediaSpec()
                        _errorInfo.value = ErrorInfo(
                            reason = errReason,
                            media = errMedia,
                            detail = latestMpvErr,
                        )
                        return
                    }
                    // The non-decoder case still gives an archive one software rescue before the
                    // archive-specific handling.
                    if (tryArchiveSoftwareRescue("watchdog: archive loaded but produced no video")) {
                        videoCheckJob?.cancel()
                        return
                    }
                    // An archive that loaded but never showed a picture follows the same
                    // hand-off-then-error order as rung D.
                    if (item.archiveThisItem) {
                        videoCheckJob?.cancel()
                        val softError = load.lastMpvError ?: diagnostics.recentError()
                        android.util.Log.w(
                            "OwnTVPlayer",
                            "watchdog — archive loaded but never produced a picture ('$softError')",
                        )
                        load.expectingPlayback = false
                        _buffering.value = false
                        // Try the ExoPlayer hand-off before surfacing a decode error.
                        if (fallbackToExoVod(PlaybackFailure.MpvOpenDecode, isAuto = false)) return
                        _error.value = vodErrorMessage(decodeFailureMessage(softError))
                        val errReason = softError?.let(PlayerErrors::reasonFor)
                        val errMedia = mediaSpec()
                        _errorInfo.value = ErrorInfo(errReason, errMedia, softError)
                        return
                    }
                    // A non-archive item loaded with no bitrate or height is reported as not
                    // streaming; unlike the decoder paths, no ErrorInfo is set.
                    android.util.Log.w(
                        "OwnTVPlayer",
                        "watchdog MOOV-AT-END — FILE_LOADED but no bitrate/height after ${elapsed}ms, aborting (server lacks Range support)",
                    )
                    _error.value = vodErrorMessage(PlaybackFailure.NotStreaming)
                    load.expectingPlayback = false
                    _buffering.value = false
                    videoCheckJob?.cancel()
                    return
                }

                // First freeze on the first frame: a silent reset and reload, resumed at
                // watchdog.openedAtPos for VOD and from 0 for archives.
                FilmWatchdog.Step.FROZEN_RESET -> {
                    // Frozen on the first frame: hard-reset and reload at the
                    // spot it opened at (from the start for archives).
                    item.triedFrozenReset = true
                    android.util.Log.w(
                        "OwnTVPlayer",
                        "watchdog — frozen on the first frame for ${watchdog.stillForMs}ms, silent hard-reset + retry",
                    )
                    val url = currentUrl
                    val wasArchive = item.archiveThisItem
                    load.expectingPlayback = false
                    _buffering.value = true
                    hardReset()
                    if (url != null) {
                        kotlinx.coroutines.delay(500L)
                        loadUrl(
                            url,
                            currentMetaSnapshot(),
                            isLive = isLiveContent(),
                            startPositionMs = if (wasArchive) 0L else watchdog.openedAtPos,
                            archiveHint = false,
                            archiveThisItem = wasArchive,
                            resetRetries = false,
                        )
                    }
                    return
                }

                // Second freeze: only archives get an automatic ExoPlayer hand-off; otherwise, or
                // if the hand-off fails, the run simply ends with no further action.
                FilmWatchdog.Step.FROZEN_AGAIN -> {
                    // Frozen again: hand an archive to ExoPlayer.
                    if (item.archiveThisItem &&
                        fallbackToExoVod(PlaybackFailure.MpvOpenDecode, isAuto = true)
                    ) {
                        android.util.Log.w(
                            "OwnTVPlayer",
                            "watchdog — archive froze twice on mpv, handing to ExoPlayer",
                        )
                    }
                    return
                }

                // Audio is playing without video, so the item is flagged as audio-only media,
                // unless it is already known to be audio-only, and the watchdog stops.
                FilmWatchdog.Step.NO_VIDEO_TRACK -> {
                    android.util.Log.d(
                        "OwnTVPlayer",
                        "watchdog — item has no video track and audio is playing; standing down",
                    )
                    if (!_audioOnly.value) _audioOnlyMedia.value = true
                    return
                }

                // A session-limit refusal is not retried here; the run stops without any recovery.
                FilmWatchdog.Step.SESSION_REFUSED -> return
            }
            break
        }
        // Only archive items that reached PLAYING continue into stall watching, under the same
        // generation.
        if (item.archiveThisItem) watchArchiveStall(gen)
    }

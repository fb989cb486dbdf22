/*
 * Checks the player's decision rules with plain JUnit asserts: the fallback order after a failed
 * start, how error text maps to failure reasons, when the film watchdog resets or hands off,
 * engine pin keys, and the mpv options chosen for each kind of stream. The helpers input, tick and
 * mpv fix every field except the named arguments, so each case changes only what it names. The
 * watchdog asserts share one FilmWatchdog and rely on their order, because the watchdog keeps
 * state from tick to tick.
 */
package tv.own.owntv.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlayerRulesTest {
    /**
     * hasUrl is always true, maxRetries is 3 and triedTolerantDemux is false, so retries = 3 means
     * the automatic retries are used up.
     */
    private fun input(retries: Int = 0, alt: Boolean = false, php: Boolean = false, err: String? = null, live: Boolean = false) =
        StartFailureLadder.Input(live, hasUrl = true, autoRetries = retries, maxRetries = 3, altFormatAvailable = alt,
            catchupPhpAvailable = php, triedTolerantDemux = false, lastMpvError = err)

    @Test
    fun startFailureLadderOrder() {
        // When both are offered, the alternative format is expected to outrank the catch-up PHP
        // route.
        assertEquals(StartFailureLadder.Rung.ALT_FORMAT, StartFailureLadder.next(input(alt = true, php = true)))
        assertEquals(StartFailureLadder.Rung.CATCHUP_PHP, StartFailureLadder.next(input(php = true)))
        // Two retries is still below the maximum of 3, so with no alternatives another automatic
        // retry comes next.
        assertEquals(StartFailureLadder.Rung.AUTO_RETRY, StartFailureLadder.next(input(retries = 2)))
        // A hard refusal gets only the first retry; broken data then tries tolerant demuxing once.
        assertEquals(StartFailureLadder.Rung.AUTO_RETRY, StartFailureLadder.next(input(err = "HTTP error 403")))
        assertNull(StartFailureLadder.next(input(retries = 1, err = "HTTP error 403")))
        // With retries at 3 (the maximum) the automatic retry is spent, and tolerant demuxing is
        // still open because the helper never marks it as tried.
        assertEquals(StartFailureLadder.Rung.TOLERANT_DEMUX,
            StartFailureLadder.next(input(retries = 3, err = "Invalid data found when processing input")))
    }

    @Test
    fun measuredFpsSnapsToTheNearestStandardRate() {
        // Both inputs already sit on a standard rate, so they must come back unchanged.
        assertEquals(24f, MeasuredFps.snap(24f))
        assertEquals(60f, MeasuredFps.snap(60f))
    }

    @Test
    fun errorClassification() {
        assertEquals(PlayerFailureReason.SESSION_LIMIT, PlayerErrors.reasonFor("HTTP error 458"))
        assertEquals(PlayerFailureReason.NOT_FOUND, PlayerErrors.reasonFor("ERROR_CODE_IO_BAD_HTTP_STATUS: HTTP error 404"))
        // The lower-case "http error" must match as well, so this case fixes case-insensitive
        // matching.
        assertEquals(PlayerFailureReason.HTTP_REFUSED, PlayerErrors.reasonFor("http error 403 Forbidden"))
        assertEquals(PlayerFailureReason.NETWORK, PlayerErrors.reasonFor("connect timed out"))
        // A 401 gives StreamLink in place of the fallback; text that matches nothing (next line)
        // returns the fallback that was passed in.
        assertEquals(PlaybackFailure.StreamLink, PlayerErrors.visibleFailure("HTTP error 401", "u", PlaybackFailure.Channel))
        assertEquals(PlaybackFailure.Channel, PlayerErrors.visibleFailure("???", "u", PlaybackFailure.Channel))
        // 458 counts as a session-limit refusal but must not count as a hard HTTP refusal, so the
        // two checks stay apart.
        assertEquals(true, OwnTVPlayer.isSessionLimitRefusal("HTTP error 458"))
        assertEquals(false, OwnTVPlayer.isHardHttpRefusal("HTTP error 458"))
    }

    @Test
    fun freezeAndOpenWatchdogThresholds() = kotlinx.coroutines.runBlocking {
        // elapsedMs mirrors now, and the other flags describe a loaded, playing film whose decoder
        // has had time.
        fun tick(now: Long, pos: Long, h: Int = 720, loaded: Boolean = true, reset: Boolean = false) = FilmWatchdog.Tick(
            now, elapsedMs = now, heightPx = h, positionMs = pos, playing = true, buffering = false, fileLoaded = loaded,
            decoderHadTime = true, noVideoTrack = false, sessionRefused = false, archive = false,
            triedFrozenReset = reset, triedOpenReset = false)
        val w = FilmWatchdog()
        assertEquals(FilmWatchdog.Step.WAIT, w.step(tick(1_000, 0)) { true })
        // This tick is 7,999 ms after the first still tick at 1,000 ms, one short of the 8 s mark,
        // so the watchdog still waits.
        assertEquals(FilmWatchdog.Step.WAIT, w.step(tick(8_999, 0)) { true })
        // Still for 8 s while playing: one reset, then the hand-off.
        assertEquals(FilmWatchdog.Step.FROZEN_RESET, w.step(tick(9_000, 0)) { true })
        // With triedFrozenReset set, the next still tick asks for FROZEN_AGAIN and not a second
        // reset.
        assertEquals(FilmWatchdog.Step.FROZEN_AGAIN, w.step(tick(9_500, 0, reset = true)) { true })
        // The position moved to 2,001 ms, so the watchdog reports PLAYING.
        assertEquals(FilmWatchdog.Step.PLAYING, w.step(tick(10_000, 2_001)) { true })
        // A fresh watchdog, so no earlier still time carries over: zero height and no loaded file
        // ask for an open reset.
        assertEquals(FilmWatchdog.Step.OPEN_RESET, FilmWatchdog().step(tick(10_001, 0, h = 0, loaded = false)) { true })
        assertEquals(FrozenPictureLadder.Rung.FRESH_DECODER, FrozenPictureLadder.rungFor(2))
        assertEquals(FrozenPictureLadder.Rung.OTHER_ENGINE, FrozenPictureLadder.rungFor(3))
    }

    @Test
    fun enginePinKeys() {
        // The key joins source id, media type and id with colons.
        val key = tv.own.owntv.core.player.enginePinKey(7, "MOVIE", "abc")
        assertEquals("7:MOVIE:abc", key)
        // A blank id gives no key.
        assertNull(tv.own.owntv.core.player.enginePinKey(7, "MOVIE", " "))
        assertEquals(7L, tv.own.owntv.core.player.sourceIdOfPinKey(key!!))
        assertEquals("MOVIE", tv.own.owntv.core.player.mediaTypeOfPinKey(key))
        // A non-numeric first field gives no media type.
        assertNull(tv.own.owntv.core.player.mediaTypeOfPinKey("abc:X:y"))
    }

    /**
     * The budget is 32L shl 20 = 33,554,432 bytes (32 MiB), and the network timeout for films is
     * 0.
     */
    private fun mpv(url: String, live: Boolean, preroll: Int = 0, filmBuffer: Int = 0, broken: Boolean = false, archive: Boolean = false) =
        MpvLoadOptions.of(MpvLoadOptions.Input(url, live, knownHlsHost = false, prerollSecs = preroll, liveBufferSecs = null,
            filmBufferSecs = filmBuffer, filmNetworkTimeoutSecs = 0, budget = tv.own.owntv.core.player.PlayerBudget(32L shl 20),
            cacheTrimmed = false, brokenTimestamps = broken, directRender = false, archive = archive, forceFullProbe = false, tolerant = false))

    @Test
    fun mpvLoadOptionsByStreamKind() {
        // The .m3u8 path makes the stream count as HLS even though knownHlsHost is false.
        val hls = mpv("http://h/live/u/p/1.m3u8?t=1", live = true, preroll = 4, broken = true)
        val o = hls.options.toMap()
        assertEquals(true, hls.effectiveHls)
        assertEquals(false, hls.trimmed)
        assertEquals("yes", o["cache-pause-initial"]); assertEquals("4", o["cache-pause-wait"])
        // Live streams get a 10 s network timeout whatever filmNetworkTimeoutSecs says.
        assertEquals("10", o["network-timeout"])
        // Broken timestamps count on live streams only.
        assertEquals("desync", o["video-sync"])
        // A film with the same flag still gets correct-pts set to yes.
        assertEquals("yes", mpv("http://h/movie/u/p/2.ts", live = false, broken = true).options.toMap()["correct-pts"])
        // A raw TS film gets the short probe (not as an archive); its buffer is held to what 32 MiB keeps at 20 Mbit/s.
        val ts = mpv("http://h/movie/u/p/2.ts", live = false, filmBuffer = 60)
        assertEquals(true, ts.trimmed)
        assertEquals("1000000", ts.options.toMap()["demuxer-lavf-probesize"])
        // 20 Mbit/s is 2,500,000 bytes/s, and 33,554,432 / 2,500,000 ≈ 13.4, so the requested 60 s
        // is cut down to 13.
        assertEquals("13", ts.options.toMap()["cache-secs"])
        assertEquals("32MiB", ts.options.toMap()["demuxer-max-bytes"])
        // A timeshift archive served as TS keeps its full options.
        assertEquals(false, mpv("http://h/timeshift/u/p/60/2020-01-01:10-00/2.ts", live = false, archive = true).trimmed)
    }
}

package tv.own.owntv.player

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import android.os.SystemClock
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import dev.jdtech.mpv.MPVLib
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import tv.own.owntv.core.player.SurroundMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.network.ConnectivityObserver
import tv.own.owntv.core.network.StreamHeaders
import okhttp3.OkHttpClient
import tv.own.owntv.core.network.StreamingHttpClient
import tv.own.owntv.core.player.EnginePreference
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.timeshift.TimeshiftManager
import java.util.concurrent.TimeUnit

/** The main player as the app wires it, playing a WAV file served on loopback. */
@RunWith(RobolectricTestRunner::class)
class OwnTVPlayerTest {
    private lateinit var server: HttpServer
    private lateinit var player: OwnTVPlayer
    private lateinit var url: String
    private val dropRequests = java.util.concurrent.atomic.AtomicInteger()
    private val drop = java.util.concurrent.Semaphore(0)
    private val segmentRequests = java.util.concurrent.atomic.AtomicInteger()
    @Volatile private var refusing = false
    private val variantRequests = java.util.concurrent.atomic.AtomicInteger()
    private val userAgents = java.util.concurrent.ConcurrentLinkedQueue<String>()

    @Before
    fun setUp() {
        val wav = wav(seconds = 600)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            val serve = com.sun.net.httpserver.HttpHandler { ex ->
                userAgents.add(ex.requestHeaders.getFirst("User-Agent") ?: "")
                // Honours "Range: bytes=N-", as a VOD server does.
                val from = ex.requestHeaders.getFirst("Range")?.substringAfter("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
                ex.responseHeaders.add("Content-Type", "audio/wav")
                ex.responseHeaders.add("Accept-Ranges", "bytes")
                if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${wav.size - 1}/${wav.size}")
                ex.sendResponseHeaders(if (from > 0) 206 else 200, (wav.size - from).toLong())
                ex.responseBody.use { it.write(wav, from, wav.size - from) }
            }
            createContext("/movie/1.wav", serve)
            val short = wav(seconds = 2)
            // Sent in pieces over about 80 ms, so its load takes app time to measure.
            createContext("/movie/3.wav") { ex ->
                ex.sendResponseHeaders(200, short.size.toLong())
                ex.responseBody.use { out -> short.asList().chunked(short.size / 8 + 1).forEach { out.write(it.toByteArray()); out.flush(); Thread.sleep(10) } }
            }
            // A movie whose first answer breaks off after 6 s of audio when the test says, and whose retry from there is refused.
            // 6 s is more than ExoPlayer wants buffered (5 s) before it plays on after a stall.
            createContext("/movie/2.wav") { ex ->
                when (dropRequests.incrementAndGet()) {
                    1 -> {
                        ex.sendResponseHeaders(200, 0); ex.responseBody.write(wav, 0, 44 + 16_000 * 6); ex.responseBody.flush()
                        drop.tryAcquire(10, TimeUnit.SECONDS); error("dropped")
                    }
                    2 -> { ex.responseHeaders.add("Content-Range", "bytes */${wav.size}"); ex.sendResponseHeaders(416, -1); ex.close() }
                    else -> serve.handle(ex)
                }
            }
            // A channel whose HLS link is gone (no context answers it) and whose TS link plays.
            createContext("/live/7.ts", serve)
            // A channel whose TS link is refused while the test says, and whose HLS sibling is gone (asks for it are counted).
            createContext("/live/9.ts") { ex -> if (refusing) { ex.sendResponseHeaders(404, -1); ex.close() } else serve.handle(ex) }
            createContext("/live/9.m3u8") { ex -> variantRequests.incrementAndGet(); ex.sendResponseHeaders(404, -1); ex.close() }
            // A channel whose TS link redirects to a live HLS playlist, whose segments are counted.
            createContext("/live/8.ts") { ex -> ex.responseHeaders.add("Location", "/hls/8.m3u8"); ex.sendResponseHeaders(302, -1); ex.close() }
            createContext("/hls/") { ex ->
                if (ex.requestURI.path.endsWith(".m3u8")) {
                    val playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\nseg0.ts\n".toByteArray()
                    ex.responseHeaders.add("Content-Type", "application/vnd.apple.mpegurl")
                    ex.sendResponseHeaders(200, playlist.size.toLong())
                    ex.responseBody.use { it.write(playlist) }
                } else {
                    segmentRequests.incrementAndGet()
                    ex.sendResponseHeaders(404, -1); ex.close()
                }
            }
            // A player and the timeshift buffer read the same channel at once.
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
        url = "http://127.0.0.1:${server.address.port}/movie/1.wav"
        val koin = startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(coreModule, module {
                single { PlayerDiagnostics() }
                single { ConnectivityObserver(androidContext()) }
                single { PlaybackSession(androidContext()) }
                single { ownTVPlayer() }
                single { ScreenOff(androidContext()) }
                single { SleepTimer(get<PlaybackSession>().active, get(), get<OwnTVPlayer>() as SleepTimer.ItemEnd) }
            })
        }.koin
        player = koin.get()
        player.attachSurface(Surface(SurfaceTexture(0)))
    }

    @After
    fun tearDown() {
        player.stop()
        stopKoin()
        server.stop(0)
    }

    @Test
    fun vodPlaysOnExoPlayerAndStops() {
        // A movie as its screen hands it in, with its row's headers.
        player.load(PlaylistItem(url, MediaMeta(title = "Film"), httpHeaders = StreamHeaders.encode(mapOf("User-Agent" to "OwnTV-Test"))))
        runUntil { player.position.value > 500 }
        assertTrue(player.exoActive)
        assertNull(player.error.value)
        assertEquals(setOf("OwnTV-Test"), userAgents.toSet())
        // A reload in place (a rescue's) is the same item: its requests carry the same headers.
        userAgents.clear()
        player.reloadCurrentInPlace(player.loadGeneration, url)
        runUntil { userAgents.isNotEmpty() }
        assertEquals(setOf("OwnTV-Test"), userAgents.toSet())
        player.stop()
        assertFalse(player.isPlaying.value)
        assertFalse(player.hasActiveStream)
    }

    @Test
    fun liveStreamPlays() {
        player.loadUrl(url, MediaMeta(title = "Channel"), isLive = true)
        runUntil { player.position.value > 300 }
        assertTrue(player.isLiveContent())
        assertTrue(player.exoActive)
    }

    @Test
    fun pinnedMpvFallsBackToExoPlayerWhenMpvFails() {
        runBlocking { player.pinEngine("1:MOVIE:7", EnginePreference.MPV_FIRST) }
        player.loadUrl(url, MediaMeta(pinKey = "1:MOVIE:7"), isLive = false)
        runUntil { player.load.fileLoaded }
        // The mpv stand-in refuses every file, so ExoPlayer took the item over.
        assertTrue(player.exoActive)
        assertTrue(player.load.lastMpvError != null)
    }

    @Test
    fun mpvOpensWithTheSubtitleSizeAndDecodingSetForIt() {
        val settings = GlobalContext.get().get<SettingsRepository>()
        runBlocking { settings.setSubtitleScaleMpv(1.5f); settings.setHwDecoding(false); player.pinEngine("1:MOVIE:8", EnginePreference.MPV_FIRST) }
        // Called off the main thread, the load's settings read waits for the main looper; an mpv that hears nothing
        // (its refusal of the file goes unheard) is in place before it, and opens the file.
        runBlocking(Dispatchers.Default) { player.loadUrl(url, MediaMeta(pinKey = "1:MOVIE:8"), isLive = false) }
        val mpv = MPVLib().also { player.mpv = it }
        try {
            runUntil { player.mpvActiveState.value }
            assertEquals("1.5", mpv.getPropertyString("sub-scale"))
            assertEquals("no", mpv.getPropertyString("hwdec"))
        } finally {
            runBlocking { settings.setSubtitleScaleMpv(1f); settings.setHwDecoding(true); player.pinEngine("1:MOVIE:8", null) }
        }
    }

    @Test
    fun anArchiveThatNeededTheSoftwareDecoderOpensItsHostsNextArchiveOnItAtOnce() {
        player.loadUrl(url, MediaMeta(title = "Archive"), isLive = false, archiveHint = true)
        runUntil { player.load.fileLoaded }
        // The hardware decoder gave the archive no picture: it reopens on the software decoder.
        assertTrue(player.tryArchiveSoftwareRescue("no frame"))
        // The host's next archive, on mpv (opened as in the test above), starts on the software decoder.
        runBlocking { player.pinEngine("1:CATCHUP:9", EnginePreference.MPV_FIRST) }
        runBlocking(Dispatchers.Default) { player.loadUrl(url.replace("1.wav", "3.wav"), MediaMeta(pinKey = "1:CATCHUP:9"), isLive = false, archiveHint = true) }
        val mpv = MPVLib().also { player.mpv = it }
        try {
            runUntil { player.mpvActiveState.value }
            assertEquals("no", mpv.getPropertyString("hwdec"))
        } finally {
            runBlocking { player.pinEngine("1:CATCHUP:9", null) }
        }
    }

    @Test
    fun liveMpvFailureHandsTheChannelToExoPlayerOnAFreshSurface() {
        runBlocking { player.pinEngine("live:5", EnginePreference.MPV_FIRST) }
        val token = player.surfaceResetToken.value
        player.loadUrl(url, MediaMeta(pinKey = "live:5"), isLive = true)
        // The stand-in fails; the hand-over asks for a fresh surface, which the video view then gives.
        runUntil { player.surfaceResetToken.value > token }
        assertFalse(player.mpvActiveState.value)
        player.attachSurface(Surface(SurfaceTexture(0)))
        runUntil { player.exoActive && player.position.value > 300 }
        assertNull(player.error.value)
    }

    @Test
    fun whatFollowsPlaysAtTheNaturalEndUnlessItsCardWasCancelled() {
        var advanced = 0
        player.loadUrl(url, MediaMeta(), isLive = false, startPositionMs = 599_000)
        player.setNext("Next") { advanced++ }
        assertEquals(NavState(hasNext = true, nextTitle = "Next"), player.nav.value)
        runUntil { advanced == 1 }
        player.loadUrl(url, MediaMeta(), isLive = false, startPositionMs = 599_000)
        assertFalse(player.nav.value.hasNext)
        player.setNext("Next") { advanced++ }
        player.cancelAutoNext()
        runUntil { player.position.value >= 599_900 && !player.isPlaying.value }
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS) }
        assertEquals(1, advanced)
    }

    @Test
    fun mpvOnlyPinSurfacesTheFailure() {
        runBlocking { player.pinEngine("1:MOVIE:8", EnginePreference.MPV_ONLY) }
        player.loadUrl(url, MediaMeta(pinKey = "1:MOVIE:8"), isLive = false)
        runUntil { player.error.value != null }
        assertEquals(PlaybackFailure.MpvOpenDecode, player.error.value)
        assertFalse(player.exoActive)
    }

    @Test
    fun exoOnlyFailureIsSurfacedAsABrokenLink() {
        player.loadUrl(url.replace("1.wav", "missing.wav"), MediaMeta(), isLive = false)
        runUntil { player.error.value != null }
        // EXO_FIRST: ExoPlayer failed, mpv (the stand-in) failed too; the first failure shows.
        assertEquals(PlaybackFailure.StreamLink, player.error.value)
        assertEquals(PlayerFailureReason.NOT_FOUND, player.errorInfo.value?.reason)
        // The start-failure ladder retried the refused link once before its failure showed.
        assertEquals(1, player.item.autoRetries)
    }

    @Test
    fun liveChannelWhoseLinkFailsToStartPlaysOnItsSiblingFormat() {
        val hls = url.replace("movie/1.wav", "live/7.m3u8")
        player.loadUrl(hls, MediaMeta(title = "Channel"), isLive = true)
        // Both engines failed on the HLS link: the start-failure ladder's first rung opens its TS sibling.
        runUntil { player.exoActive && player.position.value > 300 }
        assertEquals(hls.replace(".m3u8", ".ts"), player.currentUrl)
        assertNull(player.error.value)
    }

    @Test
    fun aLiveLinkWhoseSiblingFailsTooIsRetriedItselfAndItsMissingHlsVariantIsNotAskedForAgain() {
        val ts = url.replace("movie/1.wav", "live/9.ts")
        refusing = true
        player.loadUrl(ts, MediaMeta(title = "Channel"), isLive = true)
        // Refused, then its HLS sibling is gone: the retry goes back to the TS link, which now plays.
        runUntil { variantRequests.get() > 0 && player.item.autoRetries == 1 }
        refusing = false
        runUntil { player.exoActive && player.position.value > 300 }
        assertEquals(ts, player.currentUrl)
        val asked = variantRequests.get()
        // Tuned again and refused again: the missing sibling is skipped and the link is retried at once.
        refusing = true
        player.loadUrl(ts, MediaMeta(title = "Channel"), isLive = true)
        runUntil { player.item.autoRetries == 1 }
        refusing = false
        runUntil { player.exoActive && player.position.value > 300 }
        assertEquals(asked, variantRequests.get())
        assertNull(player.error.value)
    }

    @Test
    fun aLiveLinkThatAnswersWithAnHlsPlaylistReopensAsHlsAndItsHostKeepsTheLessonUntilAStreamOfItFailsToParse() {
        val redirecting = url.replace("movie/1.wav", "live/8.ts")
        player.loadUrl(redirecting, MediaMeta(title = "Channel"), isLive = true)
        // Its answer was a playlist, not a TS stream: the reopen reads it as HLS and asks for its segment.
        runUntil { segmentRequests.get() > 0 }
        assertTrue(LiveStreamQuirks.isKnownHlsHost(url))
        // Another channel of the host opens as HLS at first; it is a plain stream, so the lesson goes and it plays.
        val plain = url.replace("movie/1.wav", "live/7.ts")
        player.loadUrl(plain, MediaMeta(title = "Channel"), isLive = true)
        runUntil { player.exoActive && player.position.value > 300 }
        assertEquals(plain, player.currentUrl)
        assertFalse(LiveStreamQuirks.isKnownHlsHost(url))
        assertNull(player.error.value)
    }

    @Test
    fun sleepTimerStopsPlayback() {
        val timer = org.koin.core.context.GlobalContext.get().get<SleepTimer>()
        timer.stopPlayback = { player.stop() }
        player.loadUrl(url, MediaMeta(), isLive = false)
        // The timer stops only an active session: the session follows the player on the main looper.
        runUntil { org.koin.core.context.GlobalContext.get().get<PlaybackSession>().active.value }
        // Due on the next step of the clock: the short test file may play out (ending the session) soon after.
        timer.start(durationMs = 20L)
        runUntil { !player.hasActiveStream }
        assertFalse(player.isPlaying.value)
    }

    @Test
    fun liveTimeshiftPausesIntoTheLocalBufferAndReturnsToLive() {
        val koin = org.koin.core.context.GlobalContext.get()
        val settings = koin.get<SettingsRepository>()
        runBlocking { settings.setTimeshiftEnabled(true); settings.setTimeshiftWindowMinutes(5) }
        val timeshift = TimeshiftManager(RuntimeEnvironment.getApplication(), StreamingHttpClient(OkHttpClient()))
        val tuner = LiveTuneController(player, timeshift, settings)
        runBlocking { tuner.tune(url, MediaMeta(title = "Channel", pinKey = "1:LIVE:5"), StreamHeaders.encode(mapOf("User-Agent" to "OwnTV-Test"))) }
        runUntil { player.position.value > 300 && timeshift.bytesWritten > 100_000 }
        // The buffer is written in real time while the test's clock steps on: let it take in the whole file, so that
        // it holds the stream up to the test's now.
        val until = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
        while (timeshift.isRecording && System.nanoTime() < until) Thread.sleep(10)
        // The player and the buffer both fetch the channel with its headers.
        assertEquals(setOf("OwnTV-Test"), userAgents.toSet())
        tuner.pause()
        assertTrue(tuner.local.value?.resumeAtWallMs != null)
        tuner.resume(backMs = 200)
        assertTrue(player.currentUrl!!.startsWith("file:"))
        assertFalse(player.isLiveContent())
        runUntil { player.exoActive && player.position.value > 0 }
        tuner.goToLive()
        assertEquals(url, player.currentUrl)
        assertTrue(player.isLiveContent())
        assertNull(tuner.local.value)
        // Six minutes on, ten minutes back reaches only the 5-minute window: a minute (and the test's own steps) into the buffer.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.MINUTES)
        tuner.resume(backMs = 10 * 60_000L)
        assertTrue(player.load.pendingSeekMs in 60_000L..90_000L)
        timeshift.stop()
    }

    @Test
    fun streamInfoShowsTheStreamsBitrateAndBuffer() {
        player.setBitrateTrackingEnabled(true)
        player.loadUrl(url, MediaMeta(), isLive = false)
        // The buffer can fill before the renderer has read the format: wait for both rows, and read the rows that had both.
        var rows = emptyMap<StreamInfoLabel, StreamInfoValue>()
        runUntil {
            rows = player.streamInfo().associate { it.label to it.value }
            rows.keys.containsAll(listOf(StreamInfoLabel.BUFFER, StreamInfoLabel.BITRATE))
        }
        assertEquals(StreamInfoValue.Text("exoplayer"), rows[StreamInfoLabel.ENGINE])
        // Nothing measured yet (the file is still loading): the format's own bitrate, 8 kHz x 16 bit.
        assertEquals(StreamInfoValue.Bitrate(128_000), rows[StreamInfoLabel.BITRATE])
        assertTrue((rows[StreamInfoLabel.BUFFER] as StreamInfoValue.Buffer).bufferedMs!! > 0)
        player.setBitrateTrackingEnabled(false)
    }

    @Test
    fun streamInfoShowsTheMeasuredThroughputOnlyWithMeasuredStatsOn() {
        val settings = GlobalContext.get().get<SettingsRepository>()
        fun bitrate() = player.streamInfo().firstOrNull { it.label == StreamInfoLabel.BITRATE }?.value
        player.setBitrateTrackingEnabled(true)
        runBlocking { settings.setMeasuredStreamStats(true) }
        // A two-second file loads whole, so its throughput is measured; the loopback is far faster than 128 kbit/s.
        player.loadUrl(url.replace("1.wav", "3.wav"), MediaMeta(), isLive = false)
        runUntil { bitrate().let { it != null && it != StreamInfoValue.Bitrate(128_000) } }
        // Off: the file's own bitrate, though a measurement is at hand.
        runBlocking { settings.setMeasuredStreamStats(false) }
        player.loadUrl(url.replace("1.wav", "3.wav"), MediaMeta(), isLive = false)
        runUntil { player.exoActive && bitrate() != null }
        assertEquals(StreamInfoValue.Bitrate(128_000), bitrate())
        player.setBitrateTrackingEnabled(false)
    }

    @Test
    fun subtitleFileIsShownShiftedByItsOffset() {
        val app = RuntimeEnvironment.getApplication()
        val srt = java.io.File(app.cacheDir, "film.srt").apply {
            writeText("1\n00:00:00,200 --> 00:00:04,000\nHello\n\n2\n00:59:59,900 --> 01:00:00,950\nBye\n")
        }
        // Paused at 2 s, inside the first cue once it is moved 1.5 s later.
        player.loadUrl(url, MediaMeta(), isLive = false, startPositionMs = 2_000, startPaused = true)
        runUntil { player.load.fileLoaded }
        runBlocking { player.showExternalSubtitle(srt, 1_500) }
        val shown = player.exoEngine!!.exo.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single()
        val text = java.io.File(shown.uri.path!!).readText()
        assertTrue(text, "00:00:01,700 --> 00:00:05,500" in text && "01:00:01,400 --> 01:00:02,450" in text)
        assertTrue(player.exoSubtitleOn.value)
        runUntil { player.exoCues.value.any { it.text.toString() == "Hello" } }
        // A shift back past the start holds the cue at zero.
        val back = runBlocking { SubtitleShift.shiftedCopy(app, srt, -1_000) }!!.readText()
        assertTrue(back, "00:00:00,000 --> 00:00:03,000" in back)
    }

    @Test
    fun loadWatchdogHardResetsAnItemThatNeverOpensAndReopensIt() {
        player.loadUrl(url, MediaMeta(), isLive = false)
        runUntil { player.load.fileLoaded }
        val gen = player.loadGeneration
        // 11 s into the load and the file never reported loaded: the first rung resets and reopens.
        player.load = player.load.copy(fileLoaded = false, loadStartTime = SystemClock.elapsedRealtime() - 11_000L)
        // The watchdog waits on its own clock; the reopen it starts runs on the main looper below.
        runBlocking { player.runLoadWatchdog(gen) }
        assertTrue(player.loadGeneration > gen)
        assertTrue(player.item.triedOpenReset)
        assertEquals(1, player.consecutiveHardResets)
        runUntil { player.load.fileLoaded }
    }

    @Test
    fun surroundFailsafeLatchesStereoWhenAudioDrainsTooFast() {
        AudioOutputPolicy.clearLatch()
        runBlocking { GlobalContext.get().get<SettingsRepository>().setSurroundMode(SurroundMode.SURROUND) }
        player.loadUrl(url, MediaMeta(), isLive = false)
        runUntil { player.load.fileLoaded }
        player.stop()
        // mpv's clocks: the video runs 40 fps against a 25 fps container.
        val mpv = MPVLib().apply {
            setPropertyString("container-fps", "25")
            setPropertyString("estimated-vf-fps", "40")
        }
        player.mpv = mpv
        player.scope.launch { player.checkSurroundFailsafe(player.loadGeneration) }
        try {
            runUntil { mpv.getPropertyString("audio-channels") != null }
            assertTrue(AudioOutputPolicy.stereoLatched)
            assertEquals("stereo", mpv.getPropertyString("audio-channels"))
        } finally {
            AudioOutputPolicy.clearLatch()
        }
    }

    @Test
    fun exoPlayersAudioFailureInASurroundSessionLatchesStereoAndReopensTheItem() {
        AudioOutputPolicy.clearLatch()
        runBlocking { GlobalContext.get().get<SettingsRepository>().setSurroundMode(SurroundMode.SURROUND) }
        player.loadUrl(url, MediaMeta(), isLive = false)
        runUntil { player.load.fileLoaded }
        val gen = player.loadGeneration
        val at = AnalyticsListener.EventTime(0L, Timeline.EMPTY, 0, null, 0L, Timeline.EMPTY, 0, null, 0L, 0L)
        player.audioWatchdog.onAudioSinkError(at, IllegalStateException("audio track gone"))
        try {
            // The next tick polls the watchdog: stereo for the session, and the item opens again on ExoPlayer.
            runUntil { AudioOutputPolicy.stereoLatched && player.loadGeneration > gen && player.exoActive }
        } finally {
            AudioOutputPolicy.clearLatch()
        }
    }

    @Test
    fun aFormatChangeOnAnAudioOutputAlreadyPlayingRaisesNoSilenceVerdict() {
        val at = AnalyticsListener.EventTime(0L, Timeline.EMPTY, 0, null, 0L, Timeline.EMPTY, 0, null, 0L, 0L)
        val stereo = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setChannelCount(2).setSampleRate(48_000).build()
        player.audioWatchdog.onAudioInputFormatChanged(at, stereo, null)
        player.audioWatchdog.onAudioPositionAdvancing(at, 0L)
        // The sink keeps its track for the new format, so no second advance is reported.
        player.audioWatchdog.onAudioInputFormatChanged(at, stereo.buildUpon().setSampleRate(44_100).build(), null)
        repeat(8) {
            assertNull(player.audioWatchdog.poll(isPlaying = true))
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        }
    }

    @Test
    fun audioOnlyKeepsPlayingWithoutThePictureAndTheBarsSeekAndMuteReachTheEngine() {
        player.loadUrl(url, MediaMeta(title = "Film"), isLive = false)
        // Prepared is enough: whether the fake clock lets it play on depends on how fast the loopback loads.
        runUntil { player.hasActiveStream && player.exoEngine?.exo?.playbackState.let { it == Player.STATE_BUFFERING || it == Player.STATE_READY } }
        player.enterAudioOnly()
        assertTrue(player.audioOnly.value)
        // The item stays loaded and wants to play: only the picture is off.
        val exo = player.exoEngine!!.exo
        assertTrue(player.hasActiveStream && exo.playWhenReady && exo.playbackState != Player.STATE_IDLE)
        // The bar's seek moves the engine's position by the step at once, wherever playback stands.
        val before = exo.currentPosition
        player.seekBy(player.seekStepMs.value)
        assertEquals(before + player.seekStepMs.value, exo.currentPosition)
        player.toggleMute()
        assertEquals(0f, exo.volume)
        player.exitAudioOnly()
        assertFalse(player.audioOnly.value)
    }

    @Test
    fun thePlayersSettingsReachEachSession() {
        val settings = GlobalContext.get().get<SettingsRepository>()
        val startup = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        PlaybackStartup.start(RuntimeEnvironment.getApplication(), startup, settings)
        try {
            runBlocking { settings.setNightMode(true); settings.setDefaultVolume(50); settings.setSeekStepSec(30); settings.setTunneledPlayback(true) }
            runUntil { AudioDynamics.nightMode && player.seekStepMs.value == 30_000L }
            player.loadUrl(url, MediaMeta(title = "Film"), isLive = false)
            runUntil { player.exoEngine?.exo?.playbackState.let { it == Player.STATE_BUFFERING || it == Player.STATE_READY } }
            // Player volume sets the session's level, and unmuting returns to it.
            val exo = player.exoEngine!!.exo
            assertEquals(0.5f, exo.volume)
            player.toggleMute()
            player.toggleMute()
            assertEquals(0.5f, exo.volume)
            assertTrue((exo.trackSelector as DefaultTrackSelector).parameters.tunnelingEnabled)
            // Seek step: the HUD's and the bar's steps move by it.
            val before = exo.currentPosition
            player.seekBy(player.seekStepMs.value)
            assertEquals(before + 30_000L, exo.currentPosition)
            // Night mode puts a limiter on the session's audio while the session lives.
            val limiter = player.exoEngine!!.dynamics!!
            assertTrue(limiter.enabled)
            player.stop()
            // A released effect no longer answers.
            assertTrue(runCatching { limiter.enabled }.isFailure)
        } finally {
            runBlocking { settings.setNightMode(false) }
            runUntil { !AudioDynamics.nightMode }
            startup.cancel()
        }
    }

    @Test
    fun softwareDecodingAbove1080pTakesTheDecodeRescueUnlessSettingsAllowIt() {
        val settings = GlobalContext.get().get<SettingsRepository>()
        for (allowed in listOf(false, true)) {
            runBlocking { settings.setSoftwareDecodeAbove1080p(allowed) }
            player.loadUrl(url, MediaMeta(title = "Film"), isLive = false)
            runUntil { player.load.fileLoaded }
            // What mpv's decode check reads for a 2160p stream that no hardware decoder took.
            player.load.currentHeightPx = 2160
            player.load.currentHwdec = "no"
            player.enforceDecodeGuard()
            assertEquals(!allowed, player.item.triedCopyRescue)
        }
    }

    @Test
    fun aMovieThatDropsMidPlayReconnectsWhereItStoodAsOftenAsReconnectsAllows() {
        val settings = GlobalContext.get().get<SettingsRepository>()
        val dropping = url.replace("1.wav", "2.wav")
        runBlocking { settings.setVodReconnects(0) }
        drop.release()
        player.loadUrl(dropping, MediaMeta(title = "Film"), isLive = false)
        runUntil { player.error.value != null }
        // Reconnects 1: the drop reopens the movie where it stood, and it plays on past the break.
        runBlocking { settings.setVodReconnects(1) }
        dropRequests.set(0)
        player.loadUrl(dropping, MediaMeta(title = "Film"), isLive = false)
        runUntil { player.position.value > 1_500 }
        drop.release()
        runUntil { player.position.value > 8_000 }
        assertNull(player.error.value)
        assertEquals(1, player.item.midStreamReloads)
        // It reopened where it stood when the stream broke (past 1.5 s), not from the start.
        assertTrue(player.load.pendingSeekMs > 1_500)
    }

    /**
     * Runs the app's clock in 20 ms steps until [done], up to 20 s of app time; past the first 500 steps each step
     * also waits 20 ms of real time, so a busy machine's loopback loads get some 10 s. Waits are on states that stay
     * (opened, active) rather than on playing: on a loaded machine playback can outrun what the loopback has
     * loaded and sit buffering.
     */
    private fun runUntil(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(1000) {
            if (done()) return
            looper.idleFor(20, TimeUnit.MILLISECONDS)
            Thread.sleep(if (it < 500) 2 else 20)
        }
        assertTrue("condition not reached: exo=${player.exoActive} buf=${player.buffering.value} err=${player.error.value} pos=${player.position.value} info=${player.errorInfo.value}", done())
    }

    /** A silent 8 kHz mono 16-bit WAV of [seconds]. */
    private fun wav(seconds: Int): ByteArray {
        val data = 8000 * 2 * seconds
        val out = ByteArrayOutputStream()
        fun le(v: Int, n: Int) = repeat(n) { out.write((v shr (8 * it)) and 0xff) }
        out.write("RIFF".toByteArray()); le(36 + data, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(8000, 4); le(16000, 4); le(2, 2); le(16, 2)
        out.write("data".toByteArray()); le(data, 4); out.write(ByteArray(data))
        return out.toByteArray()
    }
}

package tv.own.owntv.player

import android.content.Context
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.media.MediaCodecList
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.Display
import android.view.Surface
import android.widget.Toast
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import dev.jdtech.mpv.MPVLib
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import tv.own.owntv.core.i18n.LocaleStore
import tv.own.owntv.core.network.ConnectivityObserver
import tv.own.owntv.core.network.StreamHeaders
import tv.own.owntv.core.player.EnginePreference
import tv.own.owntv.core.player.PlayerBudget
import tv.own.owntv.core.player.SurroundMode
import tv.own.owntv.core.player.forceMpvStore
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.stalker.ReconnectUrlProvider

/**
 * The app's main player for VOD and full-screen live: mpv (libmpv) and media3 ExoPlayer side by side.
 * Each item starts on the engine its pin or the global preference names; a FIRST preference hands the
 * item to the other engine when the first one fails, an ONLY preference surfaces the failure.
 *
 * The recovery pieces (watchdogs, rescues, fallbacks) are extension functions in the files beside this
 * one; they read the state here, so it is `internal`.
 */
class OwnTVPlayer(
    val context: Context,
    val connectivity: ConnectivityObserver,
    private val settings: SettingsRepository,
    val diagnostics: PlayerDiagnostics,
    internal val originalLanguage: OriginalLanguage,
) : PlaybackEngine, SleepTimer.ItemEnd {

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // ---- State the HUD reads -------------------------------------------------------------------
    internal val _isPlaying = MutableStateFlow(false)
    override val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    internal val _buffering = MutableStateFlow(false)
    val buffering: StateFlow<Boolean> = _buffering.asStateFlow()
    internal val _error = MutableStateFlow<PlaybackFailure?>(null)
    val error: StateFlow<PlaybackFailure?> = _error.asStateFlow()
    internal val _errorInfo = MutableStateFlow<ErrorInfo?>(null)
    val errorInfo: StateFlow<ErrorInfo?> = _errorInfo.asStateFlow()
    internal val _position = MutableStateFlow(0L)
    override val position: StateFlow<Long> = _position.asStateFlow()
    private val _duration = MutableStateFlow(0L)
    override val duration: StateFlow<Long> = _duration.asStateFlow()
    private val _volume = MutableStateFlow(1f)
    override val volume: StateFlow<Float> = _volume.asStateFlow()
    private val _currentMeta = MutableStateFlow(MediaMeta())
    override val currentMeta: StateFlow<MediaMeta> = _currentMeta.asStateFlow()
    /** Settings › Seek step, in ms. */
    override val seekStepMs: StateFlow<Long> = settings.seekStepSec.map { it * 1000L }.stateIn(scope, SharingStarted.Eagerly, 10_000L)
    private val _nav = MutableStateFlow(NavState())
    override val nav: StateFlow<NavState> = _nav.asStateFlow()
    internal val _videoFps = MutableStateFlow<Float?>(null)
    val videoFps: StateFlow<Float?> = _videoFps.asStateFlow()
    private val _videoSize = MutableStateFlow<Pair<Int, Int>?>(null)
    val videoSize: StateFlow<Pair<Int, Int>?> = _videoSize.asStateFlow()
    val zoomMode = MutableStateFlow(ZoomMode.FIT)
    private val _videoAspect = MutableStateFlow<Float?>(null)
    val videoAspect: StateFlow<Float?> = _videoAspect.asStateFlow()
    internal val _surfaceResetToken = MutableStateFlow(0)
    val surfaceResetToken: StateFlow<Int> = _surfaceResetToken.asStateFlow()
    internal val _audioOnly = MutableStateFlow(false)
    val audioOnly: StateFlow<Boolean> = _audioOnly.asStateFlow()
    internal val _audioOnlyMedia = MutableStateFlow(false)
    /** The item has sound and no picture (the audio-only badge shows where the picture would be). */
    val audioOnlyMedia: StateFlow<Boolean> = _audioOnlyMedia.asStateFlow()
    internal val _directRender = MutableStateFlow(false)
    private val _exoActive = MutableStateFlow(false)
    val exoActiveState: StateFlow<Boolean> = _exoActive.asStateFlow()
    val exoActive: Boolean get() = _exoActive.value
    private val _mpvActive = MutableStateFlow(false)
    /** Whether mpv holds the current item (else it is ExoPlayer's, or on its way there). */
    val mpvActiveState: StateFlow<Boolean> = _mpvActive.asStateFlow()
    private val _exoCues = MutableStateFlow<List<Cue>>(emptyList())
    val exoCues: StateFlow<List<Cue>> = _exoCues.asStateFlow()
    val exoSubtitleOn = MutableStateFlow(false)
    /** The last picture, shown over the surface while it is set. */
    val freezeFrame = MutableStateFlow<Bitmap?>(null)
    private val _liveStalls = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** One emission each time a live stream stops for good (its end, or the reconnects spent): the live session opens it again. */
    val liveStalls: SharedFlow<Unit> = _liveStalls.asSharedFlow()
    private val _itemEnds = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** One emission each time an item that is not live plays to its end (an archived programme goes on live). */
    val itemEnds: SharedFlow<Unit> = _itemEnds.asSharedFlow()

    // ---- Per-load bookkeeping ------------------------------------------------------------------
    @Volatile internal var loadGeneration = 0
        private set
    @Volatile var currentUrl: String? = null
        private set
    @Volatile private var live = false
    internal var load = LoadState()
    internal var item = ItemState()
    @Volatile internal var pendingUrl: String? = null
    internal var attachedSurface: Surface? = null
    val hasAttachedSurface: Boolean get() = attachedSurface != null
    @Volatile internal var usedFreshSurface = false
    internal var mpvLoadCount = 0
    /** The user's load waiting for its first frame, with the zap key press that led to it. */
    internal val firstFrame = FirstFrameGate()
    @Volatile internal var mpvPausedForCache = false
    internal var consecutiveHardResets = 0
    internal var videoCheckJob: Job? = null
    internal val toastEpoch = AtomicInteger()
    internal var activeToast: Toast? = null
    /** MIMEs the device has a MediaCodec decoder for, probed once each. */
    internal fun deviceHasAudioDecoder(mime: String): Boolean = FfmpegAudio.deviceDecodes(mime)

    /** The engine preference this item started with. */
    @Volatile private var preference = EnginePreference.EXO_FIRST
    private var onItemEnd: (() -> Unit)? = null
    /** What follows the current item (the series' next episode); it goes with the item. */
    private var playNext: (() -> Unit)? = null

    /** Polls of a frozen live position before a reconnect, and the poll interval. */
    internal val liveStallLimit = 4
    internal val liveStallPollMs = 1_500L

    /** True while an item is loaded on either engine. */
    val hasActiveStream: Boolean get() = currentUrl != null

    init {
        scope.launch { error.collect(ErrorInfoCollector(this@OwnTVPlayer)) }
    }

    // ---- ExoPlayer -----------------------------------------------------------------------------

    /** The ExoPlayer session of the current item. */
    internal inner class ExoEngine(val exo: ExoPlayer, val gen: Int) {
        fun pause() = exo.pause()

        /** Publishes the engine's position and duration to the HUD. */
        fun emitPositionDuration() {
            _position.value = exo.currentPosition.coerceAtLeast(0L)
            val d = exo.duration
            _duration.value = if (d > 0) d else 0L
            PlayerHeartbeat.tick(SystemClock.elapsedRealtime())
        }

        /** Night mode's or levelling's limiter on this session's audio, while either is on. */
        val dynamics = AudioDynamics.attach(exo.audioSessionId)

        fun release() {
            dynamics?.release()
            exo.release()
        }
    }

    internal var exoEngine: ExoEngine? = null
        private set

    /** Starts ExoPlayer on [url] at [startPositionMs], drawing on [surface]. */
    internal fun startExo(url: String, startPositionMs: Long, surface: Surface?, onFinished: (() -> Unit)?) {
        releaseExo()
        releaseMpv()
        val gen = loadGeneration
        val frameGen = firstFrame.current
        val http = DefaultHttpDataSource.Factory().setDefaultRequestProperties(StreamHeaders.decode(item.httpHeaders))
        val exo = ExoPlayer.Builder(context, ownTVRenderers(context, forceStereo = AudioOutputPolicy.stereoLatched, softwareFirst = !hwDecoding, passthrough = audioPassthrough))
            .setAudioAttributes(OWNTV_MEDIA_AUDIO, true)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, http)))
            .build()
        if (tunneled) (exo.trackSelector as? DefaultTrackSelector)?.run { setParameters(buildUponParameters().setTunnelingEnabled(true)) }
        val engine = ExoEngine(exo, gen)
        exoEngine = engine
        _exoActive.value = true
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (gen != loadGeneration) return
                _buffering.value = state == Player.STATE_BUFFERING
                if (state == Player.STATE_READY) {
                    load.expectingPlayback = false
                    load.fileLoaded = true
                    load.fileLoadedAt = SystemClock.elapsedRealtime()
                    engine.emitPositionDuration()
                }
                if (state == Player.STATE_ENDED) {
                    engine.emitPositionDuration()
                    onFinished?.invoke()
                    scope.launch { handleExoEnded() }
                }
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                if (gen == loadGeneration) _isPlaying.value = playing
            }

            override fun onPlayerError(e: PlaybackException) {
                if (gen != loadGeneration) return
                val raw = PlayerErrors.describe(e)
                Log.w(TAG, "exoplayer error: $raw")
                diagnostics.noteError(raw)
                onExoError(PlayerErrors.failureOf(e, live))
            }

            override fun onVideoSizeChanged(size: VideoSize) {
                if (gen != loadGeneration || size.width == 0) return
                _videoSize.value = size.width to size.height
                _videoAspect.value = size.width * size.pixelWidthHeightRatio / size.height
                _videoFps.value = exo.videoFormat?.frameRate?.takeIf { it > 0 }
                load.currentWidthPx = size.width
                load.currentHeightPx = size.height
                scope.launch { handleExoVideoSize(gen) }
            }

            override fun onCues(cueGroup: CueGroup) {
                _exoCues.value = cueGroup.cues
            }

            override fun onTracksChanged(tracks: Tracks) {
                if (gen == loadGeneration && !_audioOnly.value) {
                    _audioOnlyMedia.value = tracks.containsType(C.TRACK_TYPE_AUDIO) && !tracks.containsType(C.TRACK_TYPE_VIDEO)
                }
            }

            override fun onRenderedFirstFrame() {
                if (gen == loadGeneration) onFirstFrame(frameGen)
            }
        })
        surface?.let(exo::setVideoSurface)
        throughput?.let(exo::addAnalyticsListener)
        audioWatchdog.reset()
        exo.addAnalyticsListener(audioWatchdog)
        exo.volume = exoVolume()
        // What each failed answer was is kept for the live-start rungs.
        exo.addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadError(eventTime: AnalyticsListener.EventTime, info: LoadEventInfo, data: MediaLoadData, error: java.io.IOException, wasCanceled: Boolean) {
                val type = info.responseHeaders.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value?.firstOrNull().orEmpty()
                if (gen == loadGeneration) load.responseWasHls = "mpegurl" in type.lowercase() || LiveStreamQuirks.isExplicitHlsUrl(info.uri.toString())
            }
        })
        val media = MediaItem.Builder().setUri(url)
        if (load.openedAsHls) media.setMimeType(MimeTypes.APPLICATION_M3U8)
        exo.setMediaItem(media.build(), startPositionMs.coerceAtLeast(0L))
        exo.playWhenReady = !load.pendingStartPaused
        exo.prepare()
        startTicks(gen)
    }

    /** Watches ExoPlayer's audio output; its verdict drops a surround session to stereo. */
    internal val audioWatchdog = AudioWatchdog()

    /** Publishes the position every 500 ms while this load's Exo session lives, and polls its audio watchdog. */
    private fun startTicks(gen: Int) {
        val collector = ExoTickCollector(this)
        scope.launch {
            while (isActive && gen == loadGeneration && exoEngine?.gen == gen) {
                collector.emit(SystemClock.elapsedRealtime())
                exoEngine?.exo?.let { audioWatchdog.poll(it.isPlaying) }?.let(::onExoAudioFailure)
                delay(500L)
            }
        }
    }

    /** Routes an ExoPlayer failure by how this item started. */
    private fun onExoError(failure: PlaybackFailure) {
        scope.launch {
            when {
                item.exoVodFallback || item.exoFailureBeforeMpv != null -> handleExoErrorBoth(failure)
                !preference.allowsHandover -> handleExoErrorExoOnly(failure)
                live -> handleExoErrorRevert(failure)
                else -> handleExoErrorFallback(failure)
            }
        }
    }

    /**
     * ExoPlayer's audio output looks broken: a session allowed more than stereo latches stereo and reopens the item
     * where it stood, as mpv's surround failsafe does.
     */
    private fun onExoAudioFailure(reason: String) {
        Log.w(TAG, "audio watchdog: $reason")
        val url = currentUrl ?: return
        if (!multichannelAllowed()) return
        AudioOutputPolicy.latchStereo("exoplayer: $reason")
        PlaybackErrorLog.event(context, "exoplayer", live, PlayerFailureReason.STEREO_FALLBACK, reason)
        toast(toastRenderer.render(PlaybackFailure.Surround))
        reopen(url, if (live) 0L else _position.value)
    }

    private fun releaseExo() {
        exoEngine?.release()
        exoEngine = null
        _exoActive.value = false
    }

    // ---- mpv -----------------------------------------------------------------------------------

    internal var mpv: MPVLib? = null

    /** The watchdogs and checks of the open mpv load; they end with it. */
    private val mpvJobs = mutableListOf<Job>()

    private val mpvObserver = object : MPVLib.EventObserver {
        override fun eventProperty(property: String) = Unit
        override fun event(eventId: Int) {
            if (eventId == MPVLib.MPV_EVENT_START_FILE) load.openedAtStart = true
        }

        override fun endFile(reason: Int, error: String?) {
            if (reason != MPVLib.MPV_END_FILE_REASON_ERROR) return
            val gen = loadGeneration
            scope.launch { if (gen == loadGeneration) onMpvFailed(error) }
        }
    }

    /** Runs [block] on the mpv instance, when one is open. */
    internal fun mpvAsync(block: MPVLib.(MPVLib) -> Unit) {
        val m = mpv ?: return
        scope.launch(Dispatchers.Default) { m.block(m) }
    }

    /** [block]'s result on the mpv instance, or null when none is open. */
    internal suspend fun <T> readOnMpv(block: (MPVLib) -> T): T? {
        val m = mpv ?: return null
        return suspendCancellableCoroutine { c -> mpvAsync { c.resume(runCatching { block(it) }.getOrNull()) } }
    }

    internal suspend fun readProperty(name: String): String? = readOnMpv { it.getPropertyString(name) }

    internal suspend fun readVfFps(): Float? = readProperty("estimated-vf-fps")?.toFloatOrNull()

    /** Opens [url] on mpv. */
    private fun startMpv(url: String, startPositionMs: Long) {
        releaseExo()
        val m = mpv ?: MPVLib().also { it.addObserver(mpvObserver); mpv = it }
        _mpvActive.value = true
        mpvLoadCount++
        load.expectingPlayback = true
        val opts = MpvLoadOptions.of(mpvInput(url))
        opts.options.forEach { (k, v) -> m.setOptionString(k, v) }
        Log.i(TAG, opts.diagnostic)
        opts.bufferLog?.let { Log.i(TAG, it) }
        if (startPositionMs > 0) m.setOptionString("start", (startPositionMs / 1000.0).toString())
        m.setOptionString("sub-scale", subtitleScaleMpv.toString())
        m.setOptionString("volume", volumePercent.toString())
        // The rescue rungs below pick the decoder for this load.
        if (item.forceSoftwareThisLoad || !hwDecoding) m.setOptionString("hwdec", "no")
        else if (item.forceCopyThisLoad) m.setOptionString("hwdec", "mediacodec-copy")
        val gen = loadGeneration
        mpvJobs += if (live) scope.launch { watchLiveStalls(gen) } else scope.launch { runLoadWatchdog(gen) }
        mpvJobs += scope.launch { checkSurroundFailsafe(gen) }
        mpvJobs += scope.launch { measureVideoFps(gen, this@OwnTVPlayer) }
        videoCheckJob = scope.launch { decodeCheck(gen, this@OwnTVPlayer, kotlinx.coroutines.CompletableDeferred()) }
        m.command(arrayOf("loadfile", url))
    }

    /** The buffer settings as the current load began, for mpv's options. */
    private var bufferSettings = BufferSettings()
    private data class BufferSettings(val prerollSecs: Int = 0, val liveBufferSecs: Int? = null, val filmBufferSecs: Int = 0, val filmTimeoutSecs: Int = 0)
    private val budget by lazy { PlayerBudget.of(context) }

    private fun mpvInput(url: String) = MpvLoadOptions.Input(
        url = url,
        live = live,
        knownHlsHost = LiveStreamQuirks.isKnownHlsHost(url),
        prerollSecs = if (LiveStreamQuirks.defeatsPreroll(url)) 0 else bufferSettings.prerollSecs,
        liveBufferSecs = bufferSettings.liveBufferSecs,
        filmBufferSecs = bufferSettings.filmBufferSecs,
        filmNetworkTimeoutSecs = bufferSettings.filmTimeoutSecs,
        budget = budget,
        cacheTrimmed = false,
        brokenTimestamps = LiveStreamQuirks.hasBrokenTimestamps(url),
        directRender = _directRender.value,
        archive = item.archiveThisItem,
        forceFullProbe = item.forceFullProbe,
        tolerant = LiveStreamQuirks.needsTolerantDemux(url) || item.tolerantDemuxThisLoad,
    )

    /** Stops mpv's playback, logging why. */
    internal fun MPVLib.stopWithStopClassification(reason: String) {
        Log.i(TAG, "mpv stop: $reason")
        command(arrayOf("stop"))
    }

    /** Later opens of [url] demux tolerantly. */
    internal fun noteNeedsTolerantDemux(url: String, reason: String) {
        Log.i(TAG, "tolerant demux for $url: $reason")
        LiveStreamQuirks.rememberNeedsTolerantDemux(url)
    }

    private fun releaseMpv() {
        mpvJobs.forEach { it.cancel() }
        mpvJobs.clear()
        mpv?.destroy()
        mpv = null
        _mpvActive.value = false
    }

    // ---- mpv rescue ladder ---------------------------------------------------------------------

    internal val toastRenderer: PlayerToastRenderer by lazy { PlayerToastRenderer(context, LocaleStore.from(context)) }

    /** Automatic retries of one item, and the wait before retry [n]: 1 s, 2 s, 4 s. */
    internal fun maxRetries(): Int = 3
    internal fun backoffMs(n: Int): Long = 1_000L shl (n - 1).coerceIn(0, 4)

    /** Drops the mpv instance without ending the watchdog that asked for it; the next open makes a new one. */
    internal fun hardReset() {
        consecutiveHardResets++
        mpv?.destroy()
        mpv = null
        _surfaceResetToken.value++
    }

    /** Hard reset and reopen where the item stood; two resets in a row with no picture end in the error. */
    internal fun triggerHardReset() {
        val url = currentUrl ?: return
        hardReset()
        if (consecutiveHardResets > 2) {
            load.expectingPlayback = false
            _buffering.value = false
            _error.value = PlaybackFailure.DecoderExhausted
            return
        }
        // A link that expires (a Stalker archive) reopens on a fresh one.
        val fresh = item.reconnect
        if (fresh != null) scope.launch { reloadWithFreshUrl(loadGeneration, url, live, _position.value, false, item.archiveThisItem, fresh) }
        else reopen(url, if (live) 0L else _position.value)
    }

    private fun reopen(url: String, positionMs: Long) = loadUrl(
        url, currentMetaSnapshot(), live, positionMs,
        archiveThisItem = item.archiveThisItem, resetRetries = false, userInitiated = false,
    )

    /** Rung A: an archive reopens once on the software decoder, and its host's later archives open on it at once. */
    internal fun tryArchiveSoftwareRescue(reason: String): Boolean =
        item.archiveThisItem && trySoftwareRescue(reason).also { if (it) currentUrl?.let(LiveStreamQuirks::rememberArchiveNeedsSoftware) }

    /** The item reopens once on the software decoder. */
    internal fun trySoftwareRescue(reason: String): Boolean {
        val url = currentUrl ?: return false
        if (item.forceSoftwareThisLoad) return false
        Log.w(TAG, "software rescue: $reason")
        item.forceSoftwareThisLoad = true
        reopen(url, if (live) 0L else _position.value)
        return true
    }

    /** Rung B: the item reopens once with the hardware decoder copying frames back. */
    internal fun tryDecodeRescue(reason: String): Boolean {
        val url = currentUrl ?: return false
        if (item.triedCopyRescue) return false
        Log.w(TAG, "decode rescue: $reason")
        item.triedCopyRescue = true
        item.forceCopyThisLoad = true
        reopen(url, if (live) 0L else _position.value)
        return true
    }

    /** Whether no hardware decoder of the device takes the current codec at the current size. */
    internal fun hardwareCannotDecodeCurrent(): Boolean {
        val mime = videoMimeOf(load.currentVideoCodec) ?: return false
        val w = load.currentWidthPx
        val h = load.currentHeightPx
        if (w <= 0 || h <= 0) return false
        return MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.none { info ->
            !info.isEncoder && !info.isSoftwareOnly && mime in info.supportedTypes &&
                runCatching { info.getCapabilitiesForType(mime).videoCapabilities.isSizeSupported(w, h) }.getOrDefault(false)
        }
    }

    /** Software decoding above 1080p can't keep up: unless Settings allow it, the guard trips once and takes the decode rescue. */
    internal fun enforceDecodeGuard() {
        if (softwareAbove1080p || load.decodeGuardTripped || load.currentHeightPx <= 1080) return
        if (load.currentHwdec != null && load.currentHwdec != "no") return
        load.decodeGuardTripped = true
        tryDecodeRescue("software decode at ${load.currentHeightPx}p")
    }

    /** A VOD failure is logged for the details page and shown as it is. */
    internal fun vodErrorMessage(failure: PlaybackFailure): PlaybackFailure {
        PlaybackErrorLog.event(context, "mpv", live, PlayerFailureReason.DECODER, failure.toString())
        return failure
    }

    internal fun decodeFailureMessage(error: String?): PlaybackFailure =
        PlayerErrors.visibleFailure(error, currentUrl, PlaybackFailure.MpvOpenDecode)

    /** After an archive plays, a position that stands still for 20 s while playing gets a hard reset. */
    internal suspend fun watchArchiveStall(gen: Int) {
        var last = _position.value
        var stillMs = 0L
        while (gen == loadGeneration) {
            delay(2_000L)
            val pos = _position.value
            stillMs = if (pos == last && _isPlaying.value && !_buffering.value) stillMs + 2_000L else 0L
            last = pos
            if (stillMs >= 20_000L && gen == loadGeneration) return triggerHardReset()
        }
    }

    /** The stream's demuxed frame rate, as mpv reports it for the video track. */
    internal fun videoDemuxFps(m: MPVLib): String? =
        m.getPropertyString("track-list/0/demux-fps") ?: m.getPropertyString("container-fps")

    /** The display's refresh rate, for the timing log. */
    internal fun androidDisplayHz(): Float? =
        context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)?.refreshRate

    /** Whether the surround setting asks for more than stereo and the session isn't latched to stereo. */
    internal fun multichannelAllowed(): Boolean = AudioOutputPolicy.allowsMultichannel(surroundMode)

    @Volatile private var surroundMode = SurroundMode.STEREO
    /** mpv's subtitle size as the current load began. */
    @Volatile private var subtitleScaleMpv = 1f
    /**
     * Settings › Hardware decoding, Software decoding above 1080p, Passthrough and Tunneled playback (unless it failed
     * before) as the current load began.
     */
    @Volatile private var hwDecoding = true
    @Volatile private var softwareAbove1080p = false
    @Volatile private var audioPassthrough = false
    @Volatile private var tunneled = false
    /** Settings › Player volume as the current load began, in percent (mpv boosts above 100; ExoPlayer stops at full). */
    @Volatile private var volumePercent = 100
    /** Settings › Reconnects and Measured stats as the current load began. */
    @Volatile private var vodReconnects = 1
    @Volatile private var measuredStats = false

    /** ExoPlayer's volume: the mute state at Player volume's level. */
    private fun exoVolume(): Float = _volume.value * volumePercent / 100f

    /** mpv's output channels, as the audio policy allows them now. */
    internal fun applyAudioChannels(m: MPVLib) =
        m.setPropertyString("audio-channels", if (multichannelAllowed()) "auto-safe" else "stereo")

    /** mpv could not open or play the item: hand it to ExoPlayer where the preference allows it. */
    private suspend fun onMpvFailed(error: String?) {
        load.lastMpvError = error
        Log.w(TAG, "mpv failed: $error")
        val exoFailure = item.exoFailureBeforeMpv
        // After an ExoPlayer failure, its error stays the one the details show.
        if (exoFailure == null) error?.let(diagnostics::noteError)
        when {
            exoFailure != null -> failBothEngines(exoFailure)
            !preference.allowsHandover -> failMpvOnly(error)
            // A live channel goes to ExoPlayer from the live edge, on a fresh surface.
            live -> currentUrl?.let { url ->
                releaseMpv()
                handoffToExo(loadGeneration, url, 0L, null)
            }
            else -> fallbackToExoVod(PlaybackFailure.MpvOpenDecode, isAuto = true)
        }
    }

    private fun failMpvOnly(error: String?) {
        if (walkLiveStartRungs() || walkStartFailureLadder(onMpv = true) || reconnectDroppedVod()) return
        releaseMpv()
        _buffering.value = false
        _isPlaying.value = false
        _error.value = PlayerErrors.visibleFailure(error, currentUrl, PlaybackFailure.MpvOpenDecode)
    }

    // ---- Loading -------------------------------------------------------------------------------

    /** Plays a queued item; its deferred URL is resolved first. */
    fun load(item: PlaylistItem, startPositionMs: Long = 0L, startPaused: Boolean = false) {
        val resolve = item.resolveUrl
        if (resolve == null) {
            loadUrl(item.url, item.meta, isLive = false, startPositionMs = startPositionMs, startPaused = startPaused, httpHeaders = item.httpHeaders)
            return
        }
        val gen = ++loadGeneration
        _currentMeta.value = item.meta
        _buffering.value = true
        scope.launch { loadItemResolve(gen, this@OwnTVPlayer, item, startPositionMs, startPaused, resolve) }
    }

    /**
     * Opens [url]: a new load generation, fresh per-load state, then the engine that the item's pin
     * (or the global live/VOD preference) starts on.
     */
    fun loadUrl(
        url: String,
        meta: MediaMeta,
        isLive: Boolean,
        startPositionMs: Long = 0L,
        startPaused: Boolean = false,
        archiveHint: Boolean = false,
        archiveThisItem: Boolean = archiveHint,
        resetRetries: Boolean = true,
        userInitiated: Boolean = true,
        reconnect: ReconnectUrlProvider? = null,
        httpHeaders: String? = null,
    ) {
        val gen = ++loadGeneration
        releaseExo()
        releaseMpv()
        videoCheckJob?.cancel()
        if (resetRetries) {
            item = ItemState()
            setNext(null, null)
        }
        item.archiveThisItem = archiveThisItem
        if (archiveThisItem && LiveStreamQuirks.archiveNeedsSoftware(url)) item.forceSoftwareThisLoad = true
        if (reconnect != null) item.reconnect = reconnect
        if (httpHeaders != null) item.httpHeaders = httpHeaders
        load = LoadState(
            loadStartTime = SystemClock.elapsedRealtime(),
            pendingStartPaused = startPaused,
            pendingSeekMs = startPositionMs,
            expectingPlayback = true,
            // A live link on a host learned to answer with HLS opens as HLS, on either engine.
            openedAsHls = isLive && LiveStreamQuirks.isHlsUrl(url),
        )
        if (userInitiated) {
            toastEpoch.incrementAndGet()
            val now = SystemClock.elapsedRealtime()
            firstFrame.arm(now, ZapTiming.shared.claim(now))
        }
        currentUrl = url
        live = isLive
        _currentMeta.value = meta
        _error.value = null
        _errorInfo.value = null
        _buffering.value = true
        _position.value = startPositionMs
        _duration.value = 0L
        _videoSize.value = null
        _videoFps.value = null
        _audioOnlyMedia.value = false
        diagnostics.clear()
        scope.launch {
            val newPreference = enginePreferenceFor(meta.pinKey, isLive)
            val newBufferSettings = BufferSettings(
                settings.livePrerollSecs.first(), settings.liveBufferSeconds.first(),
                settings.vodBufferSecs.first(), settings.vodNetworkTimeoutSecs.first(),
            )
            val newSurroundMode = settings.surroundMode.first()
            val newSubtitleScaleMpv = settings.subtitleScaleMpv.first()
            val newVolumePercent = settings.defaultVolume.first()
            val newHwDecoding = settings.hwDecoding.first()
            val newSoftwareAbove1080p = settings.softwareDecodeAbove1080p.first()
            val newAudioPassthrough = settings.audioPassthrough.first()
            val newTunneled = settings.tunneledPlayback.first() && !settings.tunnelingFailed.first()
            val newVodReconnects = settings.vodReconnects.first()
            val newMeasuredStats = settings.measuredStreamStats.first()
            if (gen != loadGeneration) return@launch
            preference = newPreference
            bufferSettings = newBufferSettings
            surroundMode = newSurroundMode
            subtitleScaleMpv = newSubtitleScaleMpv
            volumePercent = newVolumePercent
            hwDecoding = newHwDecoding
            softwareAbove1080p = newSoftwareAbove1080p
            audioPassthrough = newAudioPassthrough
            tunneled = newTunneled
            vodReconnects = newVodReconnects
            measuredStats = newMeasuredStats
            if (preference.startsOnMpv) startMpv(url, startPositionMs)
            else loadUrlStart(gen, this@OwnTVPlayer, needsFreshSurface = false, url, startPositionMs, startPaused)
        }
    }

    /** The first frame of the load armed as [frameGen] rendered: the time it took, and from the zap key press that led to it. */
    internal fun onFirstFrame(frameGen: Long) {
        firstFrame.open(frameGen)
        val tune = firstFrame.take() ?: return
        val now = SystemClock.elapsedRealtime()
        LiveDiagnosticsLog.event("first frame ${now - tune.startedMs}ms after the load" + ZapTiming.pressSuffix(ZapTiming.sincePress(tune.pressAtMs, now)))
    }

    /** Re-opens a live [url] in place, keeping the item's retry bookkeeping. */
    internal fun reloadLive(url: String, userInitiated: Boolean) {
        loadUrl(url, currentMetaSnapshot(), isLive = true, resetRetries = false, userInitiated = userInitiated)
    }


    internal fun currentMetaSnapshot(): MediaMeta = _currentMeta.value

    fun isLiveContent(): Boolean = live

    internal fun mediaSpec(): MediaSpec = MediaSpec(
        codec = load.currentVideoCodec,
        resolution = resolutionLabel(load.currentHeightPx, load.currentWidthPx),
        decoder = DecoderSpec.Named(if (exoActive) "exoplayer" else "mpv", hardware = load.currentHwdec != null && load.currentHwdec != "no"),
    )

    /** Stops both engines and forgets the item. */
    fun stop() {
        loadGeneration++
        releaseExo()
        releaseMpv()
        videoCheckJob?.cancel()
        currentUrl = null
        pendingUrl = null
        _isPlaying.value = false
        _buffering.value = false
        _error.value = null
        _position.value = 0L
        _duration.value = 0L
        holdPlaybackLocks(false)
    }

    /** The surface the video draws on; a start waiting for a fresh surface begins here. */
    fun attachSurface(surface: Surface) {
        attachedSurface = surface
        exoEngine?.exo?.setVideoSurface(surface)
        if (load.pendingExoStart) {
            load.pendingExoStart = false
            usedFreshSurface = true
            val url = pendingUrl ?: return
            startExo(url, load.pendingSeekMs, surface, onFinished = null)
            if (load.pendingStartPaused) exoEngine?.pause()
        }
    }

    fun detachSurface() {
        exoEngine?.exo?.clearVideoSurface()
        attachedSurface = null
    }

    internal val subtitleEngine = ExoSubtitleEngine(context)

    /**
     * Shows the subtitle [file] moved by [offsetMs] on the ExoPlayer session (null hides it), keeping the position;
     * its track is named [label].
     */
    suspend fun showExternalSubtitle(file: File?, offsetMs: Int, label: String? = null) {
        val config = file?.let { subtitleEngine.configurationFor(it, offsetMs, label) }
        val exo = exoEngine?.exo ?: return
        val current = exo.currentMediaItem ?: return
        exo.setMediaItem(current.buildUpon().setSubtitleConfigurations(listOfNotNull(config)).build(), false)
        exo.prepare()
        exoSubtitleOn.value = config != null
    }

    // ---- Engine hand-offs and failures ---------------------------------------------------------

    /** mpv failed on this item: ExoPlayer takes it over at the current position. Returns false when it can't. */
    internal suspend fun fallbackToExoVod(failure: PlaybackFailure, isAuto: Boolean): Boolean {
        val url = currentUrl ?: return false
        if (item.triedExoVodFallback || !preference.allowsHandover) return false
        Log.w(TAG, "handing ${if (isAuto) "automatically " else ""}to ExoPlayer after $failure")
        item.triedExoVodFallback = true
        item.exoVodFallback = true
        releaseMpv()
        val pos = if (live) 0L else _position.value
        val s = attachedSurface
        if (s != null) fallbackToExoVodSurface(url, pos) else startExo(url, pos, null, onFinished = null)
        return true
    }

    /** ExoPlayer failed on a live item that may hand over: mpv takes the stream. */
    internal fun revertToMpv(failure: PlaybackFailure) {
        val url = currentUrl ?: return
        item.exoFailureBeforeMpv = failure
        startMpv(url, 0L)
    }

    /** ExoPlayer failed on a VOD item that may hand over: mpv takes it at the current position. */
    internal fun fallbackToMpvVod(failure: PlaybackFailure) {
        val url = currentUrl ?: return
        item.exoFailureBeforeMpv = failure
        startMpv(url, _position.value)
    }

    internal fun failExoOnly(failure: PlaybackFailure) = surfaceFailure(failure)

    internal fun failBothEngines(failure: PlaybackFailure) = surfaceFailure(failure)

    private fun surfaceFailure(failure: PlaybackFailure) {
        if (walkLiveStartRungs() || walkStartFailureLadder() || reconnectDroppedVod()) return
        releaseExo()
        releaseMpv()
        load.expectingPlayback = false
        _buffering.value = false
        _isPlaying.value = false
        _error.value = failure
    }

    /**
     * A live item that never started takes the load-side rung of [LiveStartRungs] first: a link that answered with an HLS
     * playlist reopens as HLS and its host is remembered as an HLS host; an HLS open that rested on that lesson and failed
     * to parse drops the lesson and reopens as the link says; a session-limit refusal pins its host as single-session and
     * waits once before it reopens. False when no such rung applies.
     */
    private fun walkLiveStartRungs(): Boolean {
        val url = currentUrl ?: return false
        if (!live || load.fileLoaded) return false
        val error = diagnostics.recentError() ?: load.lastMpvError
        val code = PlayerErrors.httpCodeOf(error)
        val parsing = error.orEmpty().contains("ERROR_CODE_PARSING") || error?.let(PlayerErrors::reasonFor) == PlayerFailureReason.FORMAT
        val rung = LiveStartRungs.before(
            LiveStartRungs.Input(
                containerUnsupported = parsing, formatFailure = parsing,
                decoderFailure = false, decoderExhausted = false,
                identityRefusal = code != null && LiveStreamQuirks.isIdentityRefusal(code),
                activeIsHls = load.openedAsHls,
                // The build carries no DASH module, so no open is DASH and no answer is taken for one.
                activeIsDash = false,
                responseWasHls = load.responseWasHls, responseWasDash = false,
                hlsFromHostLesson = load.openedAsHls && !LiveStreamQuirks.isExplicitHlsUrl(url),
                redirectedHlsRetryDone = item.redirectedHlsRetryDone, redirectedDashRetryDone = true,
                sessionLimitSeen = code != null && LiveStreamQuirks.isSessionLimit(code),
                sessionLimitRetryDone = item.sessionLimitRetryDone,
                fallbackUserAgentAvailable = false, decoderRetryDone = true,
                altFormatRetryDone = item.triedAltFormat, directSourceUseful = false,
            ),
        ) ?: return false
        Log.w(TAG, "live start failed ($error): $rung")
        when (rung) {
            LiveStartRungs.Rung.REDIRECT_HLS -> {
                item.redirectedHlsRetryDone = true
                LiveStreamQuirks.rememberHlsRedirect(url)
                reopenAfresh(url, 0L)
            }
            LiveStartRungs.Rung.DROP_HOST_HLS_LESSON -> {
                LiveStreamQuirks.forgetHlsRedirect(url)
                reopenAfresh(url, 0L)
            }
            LiveStartRungs.Rung.SESSION_WAIT -> {
                item.sessionLimitRetryDone = true
                LiveStreamQuirks.rememberSessionLimit(url)
                val gen = loadGeneration
                _buffering.value = true
                scope.launch {
                    delay(backoffMs(1))
                    if (gen == loadGeneration) reopenAfresh(url, 0L)
                }
            }
            else -> return false
        }
        return true
    }

    /**
     * An item that never started takes the next rung of [StartFailureLadder] before its failure shows: its
     * sibling format, the bounded retries, then one tolerant-demux open. False when it had started or no rung is left.
     * A sibling that fails too hands the rungs left back to the link itself; a TS link whose HLS sibling failed on an
     * engine skips that sibling there from then on.
     */
    private fun walkStartFailureLadder(onMpv: Boolean = false): Boolean {
        var url = currentUrl ?: return false
        if (load.fileLoaded) return false
        item.altFormatBaseUrl?.takeIf { it != url }?.let { base ->
            if (LiveStreamQuirks.isExplicitHlsUrl(url)) {
                if (onMpv) LiveStreamQuirks.rememberNoHlsVariantMpv(base) else LiveStreamQuirks.rememberNoHlsVariant(base)
            }
            url = base
        }
        val noVariant = if (onMpv) LiveStreamQuirks.lacksHlsVariantMpv(url) else LiveStreamQuirks.lacksHlsVariant(url)
        val alt = LiveStreamQuirks.alternateFormatUrl(url)?.takeUnless { item.triedAltFormat || noVariant }
        val error = diagnostics.recentError() ?: load.lastMpvError
        val rung = StartFailureLadder.next(
            StartFailureLadder.Input(
                live = live, hasUrl = true, autoRetries = item.autoRetries, maxRetries = maxRetries(),
                altFormatAvailable = alt != null,
                // Nothing here builds a catch-up link's PHP form.
                catchupPhpAvailable = false,
                triedTolerantDemux = item.triedTolerantDemux, lastMpvError = error,
            ),
        )
        Log.w(TAG, "start failed ($error): ${rung ?: "no rung left"}")
        val pos = load.pendingSeekMs
        when (rung) {
            StartFailureLadder.Rung.ALT_FORMAT -> {
                item.triedAltFormat = true
                item.altFormatBaseUrl = url
                reopenAfresh(alt!!, pos)
            }
            StartFailureLadder.Rung.AUTO_RETRY -> {
                val gen = loadGeneration
                val n = ++item.autoRetries
                _buffering.value = true
                scope.launch {
                    delay(backoffMs(n))
                    if (gen == loadGeneration) reopenAfresh(url, pos)
                }
            }
            StartFailureLadder.Rung.TOLERANT_DEMUX -> {
                item.triedTolerantDemux = true
                item.tolerantDemuxThisLoad = true
                reopenAfresh(url, pos)
            }
            StartFailureLadder.Rung.CATCHUP_PHP, null -> return false
        }
        return true
    }

    /** A movie that had started and then dropped reopens where it stood, as often as Settings › Reconnects allows. */
    private fun reconnectDroppedVod(): Boolean {
        val url = currentUrl ?: return false
        if (live || !load.fileLoaded || item.midStreamReloads >= vodReconnects) return false
        item.midStreamReloads++
        Log.w(TAG, "movie dropped: reconnect ${item.midStreamReloads}/$vodReconnects")
        reopenAfresh(url, _position.value)
        return true
    }

    /** Each rung and reconnect is a new attempt on the engines the preference allows. */
    private fun reopenAfresh(url: String, positionMs: Long) {
        item.exoFailureBeforeMpv = null
        item.exoVodFallback = false
        item.triedExoVodFallback = false
        reopen(url, positionMs)
    }

    /** The item played to its end: what follows plays once the end settles, unless its card was cancelled or auto-play is off. */
    internal fun onExoEnded() {
        _isPlaying.value = false
        onItemEnd?.invoke()
        if (live) reportLiveStall() else _itemEnds.tryEmit(Unit)
        val next = playNext ?: return
        if (item.autoNextCancelled) return
        scope.launch { if (settings.autoPlayNext.first()) advanceAfterNaturalEnd(scope, next) }
    }

    internal fun reportLiveStall() {
        _liveStalls.tryEmit(Unit)
    }

    override fun setOnItemEnd(listener: (() -> Unit)?) { onItemEnd = listener }

    /** Sets what follows the item just loaded, titled [title] on the HUD's next-up card; null when nothing does. */
    fun setNext(title: String?, next: (() -> Unit)?) {
        playNext = next
        _nav.value = NavState(hasNext = next != null, nextTitle = title.orEmpty())
    }

    // ---- Engine pins ---------------------------------------------------------------------------

    /** The pinned preference for [pinKey], else the global live or VOD preference. */
    private suspend fun enginePreferenceFor(pinKey: String?, isLive: Boolean): EnginePreference {
        val pinned = pinKey?.let { key ->
            context.forceMpvStore.data.first()[stringPreferencesKey(key)]
                ?.let { runCatching { EnginePreference.valueOf(it) }.getOrNull() }
        }
        return pinned ?: (if (isLive) settings.liveEnginePreference else settings.vodEnginePreference).first()
    }

    /** Pins [pref] for [pinKey]; null clears the pin. */
    suspend fun pinEngine(pinKey: String, pref: EnginePreference?) {
        context.forceMpvStore.edit { p ->
            if (pref == null) p.remove(stringPreferencesKey(pinKey)) else p[stringPreferencesKey(pinKey)] = pref.name
        }
    }

    /** Pins the current VOD item to the other engine (ONLY, so it stays there) and reopens it there. */
    fun toggleVodEngine() {
        val key = _currentMeta.value.pinKey ?: return
        val url = currentUrl ?: return
        val pos = _position.value
        val next = EnginePreference.onlyOn(onMpv = !_mpvActive.value)
        scope.launch {
            pinEngine(key, next)
            loadUrl(url, currentMetaSnapshot(), isLive = false, startPositionMs = pos, httpHeaders = item.httpHeaders)
        }
    }

    // ---- Locks, chips, toasts ------------------------------------------------------------------

    private val wakeLock: PowerManager.WakeLock? by lazy {
        context.getSystemService(PowerManager::class.java)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OwnTV:playback")
            ?.apply { setReferenceCounted(false) }
    }

    /** Holds the CPU awake while mpv plays in the background. */
    internal fun holdPlaybackLocks(hold: Boolean) {
        val lock = wakeLock ?: return
        if (hold && !lock.isHeld) lock.acquire(4 * 60 * 60 * 1000L) else if (!hold && lock.isHeld) lock.release()
    }

    private val _streamChips = MutableStateFlow<List<String>>(emptyList())
    val streamChips: StateFlow<List<String>> = _streamChips.asStateFlow()

    internal fun updateStreamChips() {
        _streamChips.value = listOfNotNull(
            if (exoActive) "ExoPlayer" else "mpv",
            resolutionLabel(load.currentHeightPx, load.currentWidthPx),
            _videoFps.value?.let { "%.3g fps".format(it) },
        )
    }

    /** Shows [message] on the main thread, unless a newer user load has begun by then. */
    internal fun toast(message: String) {
        val epoch = toastEpoch.get()
        scope.launch { showToast(epoch, message) }
    }

    // ---- PlaybackEngine ------------------------------------------------------------------------

    override fun togglePlayPause() {
        val exo = exoEngine?.exo ?: return
        if (exo.isPlaying) exo.pause() else exo.play()
    }

    override fun toggleMute() {
        _volume.value = if (_volume.value > 0f) 0f else 1f
        exoEngine?.exo?.volume = exoVolume()
    }

    override fun seekBy(deltaMs: Long) {
        val exo = exoEngine?.exo ?: return
        exo.seekTo((exo.currentPosition + deltaMs).coerceAtLeast(0L))
    }

    override fun next() { playNext?.invoke() }

    override fun cancelAutoNext() { item.autoNextCancelled = true }

    override fun enterAudioOnly() {
        _audioOnly.value = true
        exoEngine?.exo?.clearVideoSurface()
    }

    override fun exitAudioOnly() {
        if (!_audioOnly.value) return
        _audioOnly.value = false
        attachedSurface?.let { exoEngine?.exo?.setVideoSurface(it) }
    }

    override fun streamInfo(): List<StreamInfoRow> {
        val exo = exoEngine?.exo
        return listOfNotNull(
            StreamInfoRow(StreamInfoLabel.ENGINE, StreamInfoValue.Text(if (exoActive) "exoplayer" else "mpv")),
            currentUrl?.let { StreamInfoRow(StreamInfoLabel.ADDRESS, StreamInfoValue.Text(it)) },
            resolutionLabel(load.currentHeightPx, load.currentWidthPx)
                ?.let { StreamInfoRow(StreamInfoLabel.RESOLUTION, StreamInfoValue.Text(it)) },
            exo?.videoFormat?.sampleMimeType?.let { StreamInfoRow(StreamInfoLabel.VIDEO, StreamInfoValue.Text(it)) },
            exo?.audioFormat?.sampleMimeType?.let { StreamInfoRow(StreamInfoLabel.AUDIO, StreamInfoValue.Text(it)) },
            (exo?.videoFormat ?: exo?.audioFormat)?.let { bitrateRow(it, throughput?.takeIf { measuredStats } ?: ThroughputTracker()) },
            exo?.let { bufferRow(it, dropsBaseline) },
        )
    }

    /** Measures the stream's throughput while the stream-info overlay is open; the Bitrate row shows it with Measured stats on. */
    private var throughput: ThroughputTracker? = null
    private var dropsBaseline = 0

    override fun setBitrateTrackingEnabled(enabled: Boolean) {
        val exo = exoEngine?.exo
        throughput?.let { exo?.removeAnalyticsListener(it) }
        throughput = if (enabled) ThroughputTracker().also { exo?.addAnalyticsListener(it) } else null
        dropsBaseline = currentDroppedFrames(exo)
    }

    override fun refreshStreamChips() = updateStreamChips()

    override fun tracks(kind: TrackLabelKind): List<TrackOption> = trackOptionsOf(exoEngine?.exo, kind)

    override fun selectTrack(kind: TrackLabelKind, track: TrackOption?) = selectTrackOf(exoEngine?.exo, kind, track)

    /** The start-failure ladder's optional rungs. */
    enum class LadderRung { TOLERANT_DEMUX }

    /** An external subtitle file to add to the item. */
    data class ExternalSub(val url: String, val lang: String?, val title: String?)

    companion object {
        private const val TAG = "OwnTVPlayer"

        /** A refusal no retry will change: forbidden, gone or not found. */
        fun isHardHttpRefusal(error: String?): Boolean =
            PlayerErrors.httpCodeOf(error)?.let(LiveStreamQuirks::isEdgeRefusal) == true

        /** The provider refused a further session for this account. */
        fun isSessionLimitRefusal(error: String?): Boolean =
            PlayerErrors.httpCodeOf(error)?.let(LiveStreamQuirks::isSessionLimit) == true ||
                error?.contains("max connections", ignoreCase = true) == true

        /** Whether [rung] can help after [error]: tolerant demuxing answers broken or unrecognised data. */
        fun ladderRungUseful(rung: LadderRung, error: String?, live: Boolean): Boolean = when (rung) {
            LadderRung.TOLERANT_DEMUX -> error != null && !isHardHttpRefusal(error) &&
                PlayerErrors.reasonFor(error) == PlayerFailureReason.FORMAT
        }

        /** The URL's path names a transport stream file ("…/123.ts"). */
        fun hasTsPath(url: String): Boolean = url.substringBefore('?').endsWith(".ts", ignoreCase = true)

        /** ffmpeg's stream options for [url]: a live or HLS stream reconnects where it dropped. */
        fun streamLavfOptionsFor(url: String, live: Boolean, isHls: Boolean): String = when {
            live || isHls -> "reconnect=1,reconnect_streamed=1,reconnect_on_network_error=1,reconnect_delay_max=5"
            url.startsWith("http", ignoreCase = true) -> "reconnect=1,reconnect_delay_max=5"
            else -> ""
        }

        /** ffmpeg's demuxer flags: a trimmed probe starts without buffering, tolerant demuxing skips broken packets. */
        fun demuxerLavfOptionsFor(trimmed: Boolean, tolerant: Boolean): String = listOfNotNull(
            when {
                trimmed && tolerant -> "fflags=+nobuffer+discardcorrupt+genpts"
                trimmed -> "fflags=+nobuffer"
                tolerant -> "fflags=+discardcorrupt+genpts"
                else -> null
            },
            "err_detect=ignore_err".takeIf { tolerant },
        ).joinToString(",")

        /** The codecs mpv's hwdec-codecs hands to the hardware decoder. */
        private val HWDEC_CODECS = setOf("h264", "hevc", "mpeg2video", "mpeg4", "vp8", "vp9", "av1")

        /** Whether hwdec covers [codec]; null when the codec is not known yet. */
        fun hwdecCovers(codec: String?): Boolean? = codec?.let { it.lowercase() in HWDEC_CODECS }

        /** mpv's error text names the decoder. */
        fun looksLikeDecoderFailure(error: String?): Boolean =
            error != null && PlayerErrors.reasonFor(error) == PlayerFailureReason.DECODER

        private fun videoMimeOf(codec: String?): String? = when (codec?.lowercase()) {
            "h264" -> MimeTypes.VIDEO_H264
            "hevc" -> MimeTypes.VIDEO_H265
            "vp9" -> MimeTypes.VIDEO_VP9
            "av1" -> MimeTypes.VIDEO_AV1
            "mpeg2video" -> MimeTypes.VIDEO_MPEG2
            else -> null
        }

        /** "2160p"-style label from the decoded height, or null before a frame. */
        fun resolutionLabel(heightPx: Int, widthPx: Int): String? = when {
            heightPx <= 0 -> null
            widthPx >= 3800 || heightPx >= 2100 -> "4K"
            else -> "${heightPx}p"
        }
    }
}

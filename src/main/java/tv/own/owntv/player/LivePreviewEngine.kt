/*
 * Wraps one ExoPlayer per session behind PlaybackEngine and mirrors its state, errors, cues, video
 * size and subtitle choice into StateFlows. play tears down the previous player and builds a new
 * one with the request's headers, user agent and live offset. It then wires a listener that
 * updates those flows. Surface, mute, height cap and frame-rate choice are held on the engine and
 * applied to each new player, so callers may set them before or after play. Seeking, next and
 * bitrate tracking do nothing here, and position, duration, seek step and nav keep their initial
 * values.
 */
package tv.own.owntv.player

import android.content.Context
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tv.own.owntv.core.network.StreamHeaders
import tv.own.owntv.core.settings.LiveBuffer

/**
 * The ExoPlayer engine of the live grid's preview tile, the multiview tiles and live channels
 * played on ExoPlayer.
 */
class LivePreviewEngine(private val context: Context) : PlaybackEngine {
    /**
     * IDLE after stop, BUFFERING from play until ready, PLAYING once ready, and ERROR after a
     * player error until the next play or stop.
     */
    enum class State { IDLE, BUFFERING, PLAYING, ERROR }

    /**
     * The current player, or null between sessions; every use of it is null-aware, so the engine
     * can be driven while idle.
     */
    private var exo: ExoPlayer? = null
    /**
     * The last surface given, kept so a player built later by play can draw on it.
     */
    private var surface: Surface? = null

    private val _state = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = _state.asStateFlow()
    private val _isPlaying = MutableStateFlow(false)
    override val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    private val _error = MutableStateFlow<PlaybackFailure?>(null)
    val error: StateFlow<PlaybackFailure?> = _error.asStateFlow()
    private val _cues = MutableStateFlow<List<Cue>>(emptyList())
    val cues: StateFlow<List<Cue>> = _cues.asStateFlow()
    private val _videoSize = MutableStateFlow<Pair<Int, Int>?>(null)
    val videoSize: StateFlow<Pair<Int, Int>?> = _videoSize.asStateFlow()
    private val _videoAspect = MutableStateFlow<Float?>(null)
    val videoAspect: StateFlow<Float?> = _videoAspect.asStateFlow()
    private val _videoFps = MutableStateFlow<Float?>(null)
    val videoFps: StateFlow<Float?> = _videoFps.asStateFlow()
    val zoomMode = MutableStateFlow(ZoomMode.FIT)
    /** Raised when a session after a failure needs a fresh surface view. */
    private val _surfaceGeneration = MutableStateFlow(0)
    val surfaceGeneration: StateFlow<Int> = _surfaceGeneration.asStateFlow()
    private val _subtitleOn = MutableStateFlow(false)
    val subtitleOn: StateFlow<Boolean> = _subtitleOn.asStateFlow()
    /**
     * Kept on the engine so every new player gets the same frame-rate strategy.
     */
    private var autoFrameRate = false
    private val _position = MutableStateFlow(0L)
    override val position: StateFlow<Long> = _position.asStateFlow()
    /**
     * Never updated by this engine: duration, seek step and nav keep their initial values.
     */
    override val duration: StateFlow<Long> = MutableStateFlow(0L)
    private val _volume = MutableStateFlow(1f)
    override val volume: StateFlow<Float> = _volume.asStateFlow()
    private val _currentMeta = MutableStateFlow(MediaMeta())
    override val currentMeta: StateFlow<MediaMeta> = _currentMeta.asStateFlow()
    override val seekStepMs: StateFlow<Long> = MutableStateFlow(0L)
    override val nav: StateFlow<NavState> = MutableStateFlow(NavState())

    /**
     * Set by play and cleared by release; streamInfo shows it as the address.
     */
    var currentUrl: String? = null
        private set

    /**
     * The player gets volume 0 when muted, or else the stored volume; with no player only the flag
     * is kept, and play applies it later.
     */
    var muted: Boolean = false
        set(value) {
            field = value
            exo?.volume = if (value) 0f else _volume.value
        }

    /** Caps the picked video track's height (the grid tile needs no more than 720p); null = no cap. */
    var maxVideoHeight: Int? = null
        set(value) {
            field = value
            // A change reaches the running player's selection at once; a new player gets it in
            // play.
            exo?.let { it.trackSelectionParameters = trackParams(it.trackSelectionParameters) }
        }

    /**
     * Only height is capped and width stays unbounded; a cap of 720, for example, rules out a
     * track 1080 high.
     */
    private fun trackParams(p: TrackSelectionParameters) =
        p.buildUpon().setMaxVideoSize(Int.MAX_VALUE, maxVideoHeight ?: Int.MAX_VALUE).build()

    fun play(
        url: String,
        muted: Boolean,
        meta: MediaMeta,
        userAgent: String?,
        prerollSecs: Int?,
        liveBuffer: LiveBuffer.Override?,
        httpHeaders: String?,
        drmConfig: String?,
        manifestType: String?,
        directSource: String?,
    ) {
        // Read before the state is set to BUFFERING below. An ERROR session raises the generation,
        // for example from 0 to 1, while a replay after PLAYING leaves it unchanged.
        if (_state.value == State.ERROR) _surfaceGeneration.value++
        release()
        currentUrl = url
        _currentMeta.value = meta
        _error.value = null
        _state.value = State.BUFFERING
        // Redirects between http and https are followed; the user agent and decoded extra headers
        // apply to every request of this session.
        val http = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        userAgent?.let(http::setUserAgent)
        http.setDefaultRequestProperties(StreamHeaders.decode(httpHeaders))
        // Forced stereo follows AudioOutputPolicy.stereoLatched at build time, so a later change
        // reaches only the next play.
        val player = ExoPlayer.Builder(context, ownTVRenderers(context, forceStereo = AudioOutputPolicy.stereoLatched))
            .setMediaSourceFactory(DefaultMediaSourceFactory(http))
            .build()
        exo = player
        // The height cap and frame-rate strategy live on the engine, so each new player must get
        // them here.
        player.trackSelectionParameters = trackParams(player.trackSelectionParameters)
        applyFrameRateStrategy(player)
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(s: Int) {
                // Only buffering and ready change the state; ENDED or IDLE from the player leaves
                // the last value.
                if (s == Player.STATE_BUFFERING) _state.value = State.BUFFERING
                if (s == Player.STATE_READY) _state.value = State.PLAYING
            }
            override fun onIsPlayingChanged(playing: Boolean) { _isPlaying.value = playing }
            override fun onPlayerError(e: PlaybackException) {
                // Failures are classified as live; ERROR holds until the next play or stop.
                _error.value = PlayerErrors.failureOf(e, live = true)
                _state.value = State.ERROR
            }
            override fun onVideoSizeChanged(size: VideoSize) {
                // Zero sizes are ignored, so the aspect never divides by zero.
                if (size.width == 0 || size.height == 0) return
                _videoSize.value = size.width to size.height
                // The aspect includes the pixel ratio: 1440x1080 with a ratio of 4/3 gives
                // 1920/1080, about 1.78.
                _videoAspect.value = size.width * size.pixelWidthHeightRatio / size.height
                // No format, or a rate of zero or less, leaves the fps null.
                _videoFps.value = player.videoFormat?.frameRate?.takeIf { it > 0 }
            }
            // subtitleOn is true whenever any text track is selected.
            override fun onTracksChanged(tracks: Tracks) { _subtitleOn.value = tracks.isTypeSelected(C.TRACK_TYPE_TEXT) }
            override fun onCues(cueGroup: CueGroup) { _cues.value = cueGroup.cues }
        })
        // A surface set before play is attached now; one set later reaches the player through
        // setSurface.
        surface?.let(player::setVideoSurface)
        // Assigning through the property applies the mute to the new player.
        this.muted = muted
        // directSource, when given, is what gets loaded, while currentUrl still holds url.
        val item = MediaItem.Builder().setUri(directSource ?: url)
        // An hls manifest type forces the HLS MIME type, so the source factory does not infer the
        // type from the address.
        if (manifestType.equals("hls", ignoreCase = true)) item.setMimeType(androidx.media3.common.MimeTypes.APPLICATION_M3U8)
        // A live buffer override sets the target live offset in milliseconds, for example 10 s
        // becomes 10000.
        liveBuffer?.let { item.setLiveConfiguration(MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(it.seconds * 1000L).build()) }
        player.setMediaItem(item.build())
        player.playWhenReady = true
        player.prepare()
    }

    fun setSurface(s: Surface) {
        surface = s
        exo?.setVideoSurface(s)
    }

    /** [s] goes away: the engine stops drawing on it, unless a newer surface took its place. */
    fun detachSurface(s: Surface) {
        // A stale surface is ignored, so an old view's teardown cannot clear the newer surface set
        // after it.
        if (surface != s) return
        exo?.clearVideoSurface(s)
        surface = null
    }

    /** With auto frame rate on, ExoPlayer asks the display for the video's rate where the switch is seamless. */
    fun setAutoFrameRateEnabled(enabled: Boolean) {
        autoFrameRate = enabled
        exo?.let(::applyFrameRateStrategy)
    }

    private fun applyFrameRateStrategy(p: ExoPlayer) {
        // Applied per player, so a toggle changes the running player and every later one.
        p.videoChangeFrameRateStrategy =
            if (autoFrameRate) C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS else C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
    }

    fun stop() {
        // Besides release, stop sets IDLE; a caller that only releases leaves the last state
        // showing.
        release()
        _state.value = State.IDLE
    }

    fun release() {
        // Surface, mute, height cap and frame-rate setting survive release and carry into the next
        // play.
        exo?.release()
        exo = null
        currentUrl = null
        _isPlaying.value = false
    }

    override fun togglePlayPause() { exo?.let { if (it.isPlaying) it.pause() else it.play() } }
    override fun toggleMute() { muted = !muted }
    override fun seekBy(deltaMs: Long) = Unit
    override fun next() = Unit
    override fun cancelAutoNext() = Unit
    /**
     * Audio-only detaches every surface from the player but keeps surface, so exitAudioOnly can
     * reattach it.
     */
    override fun enterAudioOnly() { exo?.clearVideoSurface() }
    override fun exitAudioOnly() { surface?.let { exo?.setVideoSurface(it) } }
    /**
     * listOfNotNull drops missing rows, such as the address while idle or the formats before
     * tracks are known.
     */
    override fun streamInfo(): List<StreamInfoRow> = listOfNotNull(
        StreamInfoRow(StreamInfoLabel.ENGINE, StreamInfoValue.Text("exoplayer")),
        currentUrl?.let { StreamInfoRow(StreamInfoLabel.ADDRESS, StreamInfoValue.Text(it)) },
        exo?.videoFormat?.let { StreamInfoRow(StreamInfoLabel.VIDEO, StreamInfoValue.Text("${it.sampleMimeType} ${it.width}x${it.height}")) },
        exo?.audioFormat?.sampleMimeType?.let { StreamInfoRow(StreamInfoLabel.AUDIO, StreamInfoValue.Text(it)) },
    )
    override fun setBitrateTrackingEnabled(enabled: Boolean) = Unit
    override fun refreshStreamChips() = Unit
    /**
     * Track listing and choice go to the shared ExoPlayer helpers; with no player, listing returns
     * an empty list and choosing does nothing.
     */
    override fun tracks(kind: TrackLabelKind): List<TrackOption> = trackOptionsOf(exo, kind)
    override fun selectTrack(kind: TrackLabelKind, track: TrackOption?) = selectTrackOf(exo, kind, track)
}

package tv.own.owntv.player

import kotlinx.coroutines.flow.StateFlow

/** What the HUD, the mini player and the shell drive, whichever engine plays. */
interface PlaybackEngine {
    val isPlaying: StateFlow<Boolean>
    val position: StateFlow<Long>
    val duration: StateFlow<Long>
    val volume: StateFlow<Float>
    val currentMeta: StateFlow<MediaMeta>
    val seekStepMs: StateFlow<Long>
    val nav: StateFlow<NavState>

    fun togglePlayPause()
    fun toggleMute()
    fun seekBy(deltaMs: Long)
    fun next()
    fun cancelAutoNext()
    fun enterAudioOnly()
    fun exitAudioOnly()
    /** The lines of the stream-info overlay. */
    fun streamInfo(): List<StreamInfoRow>
    fun setBitrateTrackingEnabled(enabled: Boolean)
    fun refreshStreamChips()
    /** The tracks the HUD's audio and subtitle dialogs list. */
    fun tracks(kind: TrackLabelKind): List<TrackOption>
    /** Plays [track]; a null subtitle track turns subtitles off. */
    fun selectTrack(kind: TrackLabelKind, track: TrackOption?)
}

/** Whether the HUD offers previous/next, and the title of what follows. */
data class NavState(val hasPrev: Boolean = false, val hasNext: Boolean = false, val nextTitle: String = "")

package tv.own.owntv.player

import android.content.Context
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

/**
 * The app's renderers: the audio sink downmixes to stereo when [forceStereo] is set, decodes
 * compressed audio in the app unless [passthrough] is allowed, and shifts its clock by [audioDelay].
 * [onSurfaceOnly] starts video without a joining window, so it renders only once on a surface.
 */
class OwnTVRenderersFactory(
    context: Context,
    private val forceStereo: Boolean,
    private val audioDelay: AudioDelayClock?,
    private val passthrough: Boolean,
    private val onSurfaceOnly: Boolean,
) : DefaultRenderersFactory(context) {

    init {
        setEnableAudioFloatOutput(false)
        if (onSurfaceOnly) setAllowedVideoJoiningTimeMs(0)
    }

    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink {
        val processors: Array<AudioProcessor> =
            if (forceStereo) arrayOf(StereoDownmix.processor()) else emptyArray()
        var sink: AudioSink = DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .setAudioProcessors(processors)
            .build()
        if (!passthrough || forceStereo) sink = DecodedOnlyAudioSink(sink)
        if (audioDelay != null) sink = DelayedClockAudioSink(sink, audioDelay)
        return sink
    }
}

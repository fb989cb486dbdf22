package tv.own.owntv.player

import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink

/**
 * Applies [AudioDelayClock] to the audio position Media3 reads from the sink.
 */
class DelayedClockAudioSink(sink: AudioSink, private val clock: AudioDelayClock) : ForwardingAudioSink(sink) {
    /**
     * Only position reads are shifted; every other sink call reaches the wrapped sink unchanged.
     */
    override fun getCurrentPositionUs(sourceEnded: Boolean) = clock.shift(super.getCurrentPositionUs(sourceEnded))
}

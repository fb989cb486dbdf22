/*
 * Turns audio-device add and remove callbacks into a flow of the current output kind. The kind is
 * sent once when collection starts and again on each device change, and distinctUntilChanged drops
 * repeats so collectors see only real switches. Each collector registers its own callback, which
 * is removed when its collection ends.
 */
package tv.own.owntv.core.player

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import tv.own.owntv.player.FfmpegAudio

/** Which kind of audio output is active now, re-read whenever an output device comes or goes. */
object AudioOutputWatch {
    fun current(context: Context): Flow<AudioOutputKind> = callbackFlow {
        val am = context.getSystemService(AudioManager::class.java)
        fun emitNow() { trySend(kindOf(am)) }
        val callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = emitNow()
            override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = emitNow()
        }
        // Sent before registering, so a collector gets a value even if no device ever changes.
        emitNow()
        am?.registerAudioDeviceCallback(callback, null)
        awaitClose { am?.unregisterAudioDeviceCallback(callback) }
    }.distinctUntilChanged()

    /** An HDMI/ARC output taking encoded audio is passthrough; else in-app decoding or plain PCM. */
    private fun kindOf(am: AudioManager?): AudioOutputKind {
        // Passthrough needs an HDMI, ARC or eARC output that lists AC-3 or E-AC-3 among its
        // encodings. A missing AudioManager yields no devices, so the choice falls through to the
        // cases below.
        val encoded = am?.getDevices(AudioManager.GET_DEVICES_OUTPUTS).orEmpty().any { d ->
            d.type in setOf(AudioDeviceInfo.TYPE_HDMI, AudioDeviceInfo.TYPE_HDMI_ARC, AudioDeviceInfo.TYPE_HDMI_EARC) &&
                d.encodings.any { it == AudioFormat.ENCODING_AC3 || it == AudioFormat.ENCODING_E_AC3 }
        }
        return when {
            encoded -> AudioOutputKind.PASSTHROUGH
            FfmpegAudio.available -> AudioOutputKind.DECODED_IN_APP
            else -> AudioOutputKind.PCM
        }
    }
}

/*
 * Updates one output kind's audio delay inside a single encoded preference value by decoding what
 * is stored, changing that kind's entry and re-encoding it.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.player.AudioOutputKind
import tv.own.owntv.core.player.OutputAudioDelays

/**
 * Persist an audio-delay fix under [SettingsRepository.Keys.AUDIO_DELAY_BY_OUTPUT] for the
 * given [kind].
 */
internal fun MutablePreferences.setOutputAudioDelayEdit(kind: AudioOutputKind, ms: Int) {
    // The new value is built from the stored one rather than from scratch; get yields null when
    // the key has never been written.
    val current = OutputAudioDelays.parse(get(SettingsRepository.Keys.AUDIO_DELAY_BY_OUTPUT))
    set(SettingsRepository.Keys.AUDIO_DELAY_BY_OUTPUT, current.with(kind, ms).encode())
}

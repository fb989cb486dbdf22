package tv.own.owntv.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import tv.own.owntv.core.player.OutputAudioDelays
import tv.own.owntv.core.settings.SettingsRepository

/** A snapshot of the settings the engines read while playing. */
data class PlaybackSettings(
    val nightMode: Boolean,
    val volumeLevelling: Boolean,
    val outputAudioDelays: OutputAudioDelays,
) {
    companion object {
        /** The snapshot, re-emitted whenever one of its settings changes. */
        fun of(settings: SettingsRepository): Flow<PlaybackSettings?> = combine(
            settings.nightMode,
            settings.volumeLevelling,
            settings.data.map { OutputAudioDelays.parse(it[SettingsRepository.Keys.AUDIO_DELAY_BY_OUTPUT]) },
        ) { night, level, delays -> PlaybackSettings(night, level, delays) }
    }
}

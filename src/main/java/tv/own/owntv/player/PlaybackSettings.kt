package tv.own.owntv.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import tv.own.owntv.core.settings.SettingsRepository

/** A snapshot of the settings the engines read while playing. */
data class PlaybackSettings(
    val nightMode: Boolean,
    val volumeLevelling: Boolean,
) {
    companion object {
        /** The snapshot, re-emitted whenever one of its settings changes. */
        fun of(settings: SettingsRepository): Flow<PlaybackSettings?> =
            combine(settings.nightMode, settings.volumeLevelling) { night, level -> PlaybackSettings(night, level) }
    }
}

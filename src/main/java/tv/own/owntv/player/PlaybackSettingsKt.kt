package tv.own.owntv.player

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import tv.own.owntv.core.player.AudioOutputWatch

/**
 * Nulls are dropped, and because of distinctUntilChanged the flow emits only when the picked value
 * changes, so edits to unrelated settings never re-trigger collectors.
 */
internal fun <T> StateFlow<PlaybackSettings?>.field(pick: (PlaybackSettings) -> T): Flow<T> =
    filterNotNull().map(pick).distinctUntilChanged()

/**
 * Live audio delay offset for the current audio output
 * ([tv.own.owntv.core.player.AudioOutputKind]). Recomputed on either a settings change or an
 * audio-output change.
 */
internal fun StateFlow<PlaybackSettings?>.outputAudioDelayMs(context: Context): Flow<Int> =
    combine(field { it.outputAudioDelays }, AudioOutputWatch.current(context)) { delays, output ->
        delays.offsetFor(output)
    }.distinctUntilChanged()

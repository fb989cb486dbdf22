package tv.own.owntv.features.shell

import androidx.compose.runtime.DisposableEffectResult
import tv.own.owntv.player.SleepTimer

/** Clears the sleep timer's stop-playback callback when the effect is disposed. */
internal class SleepTimerOnDispose(
    private val sleepTimer: SleepTimer,
) : DisposableEffectResult {
    override fun dispose() {
        // Nulling the callback means the timer no longer holds this effect's stop action.
        sleepTimer.stopPlayback = null
    }
}

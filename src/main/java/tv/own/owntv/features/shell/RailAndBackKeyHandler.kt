package tv.own.owntv.features.shell

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Key handler with two responsibilities:
 *
 *  1. **Focus-state mirror** — on a key down, Left/Right records the time
 *     in [railKeyAt], and while the rail has focus [railFocused] is set.
 *
 *  2. **Back, long press** — when [longPressBackArmed], holding Back for
 *     600 ms toggles the now-playing focus and the matching release is
 *     consumed. A shorter press is not consumed and passes on.
 */
class RailAndBackKeyHandler(
    private val railHasFocus: Boolean,
    private val longPressBackArmed: Boolean,
    private val scope: CoroutineScope,
    private val railKeyAt: MutableLongState,
    private val railFocused: MutableState<Boolean>,
    private val backHoldJob: MutableState<Job?>,
    private val backLongFired: MutableState<Boolean>,
    private val toggleNowPlayingFocus: () -> Unit,
) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        if (e.type == KeyEventType.KeyDown) {
            if (e.key == Key.DirectionLeft ||
                e.key == Key.DirectionRight
            ) railKeyAt.longValue = SystemClock.uptimeMillis()
            // railFocused is only ever set to true here; nothing in this handler clears it.
            if (railHasFocus) railFocused.value = true
        }
        // The focus mirror above runs for every key down; every key except Back returns false so
        // it keeps propagating.
        if (e.key != Key.Back) return false
        var consumed = false
        if (e.type == KeyEventType.KeyDown) {
            // Auto-repeat key downs while Back is held find a job already set, so the 600 ms timer
            // is not restarted.
            if (longPressBackArmed && backHoldJob.value == null) {
                backLongFired.value = false
                backHoldJob.value = scope.launch {
                    delay(600)
                    backLongFired.value = true
                    toggleNowPlayingFocus()
                }
            }
        } else if (e.type == KeyEventType.KeyUp) {
            // Release cancels a timer that has not yet fired.
            backHoldJob.value?.cancel()
            backHoldJob.value = null
            // If the timer already toggled focus, the release is consumed so a later Back handler
            // doesn't also act on it.
            consumed = backLongFired.value   // swallow the release
            backLongFired.value = false
        }
        return consumed
    }
}

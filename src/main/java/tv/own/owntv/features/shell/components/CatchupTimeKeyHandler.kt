package tv.own.owntv.features.shell.components

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * < / > adjust the seek offset — applied only on KeyDown so a single press
 * doesn't fire twice (down + up) and jump two steps. Both events of the
 * pair are consumed: returning true consumes the event.
 */
internal class CatchupTimeKeyHandler(
    private val onAdjustOffset: (delta: Int) -> Unit,
    private val offsetStep: Int,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // With offsetStep 5, Left gives -5 and Right gives 5. With offsetStep 0, arrows also give
        // 0 and are not consumed.
        val delta = when (event.key) {
            Key.DirectionLeft -> -offsetStep
            Key.DirectionRight -> offsetStep
            else -> 0
        }
        // KeyUp of an arrow skips the adjustment but is still consumed by the return below.
        if (delta != 0 && event.type == KeyEventType.KeyDown) onAdjustOffset(delta)
        return delta != 0
    }
}

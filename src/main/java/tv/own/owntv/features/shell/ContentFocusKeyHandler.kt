package tv.own.owntv.features.shell

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Left arrow from the screen content (Right in RTL) moves focus toward
 * the rail side; when focus can't move that way, focus is handed to the
 * rail.
 *
 * In the LTR layout the rail is to the LEFT of the content; in the RTL
 * layout it's to the RIGHT.
 */
class ContentFocusKeyHandler(
    private val contentLtr: Boolean,
    private val contentFocusManager: FocusManager,
    private val focusRail: () -> Unit,
) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        // The rail key follows layout direction: Left in LTR, Right in RTL.
        val railDirection = if (contentLtr) Key.DirectionLeft else Key.DirectionRight
        if (e.key == railDirection && e.type == KeyEventType.KeyDown) {
            val direction =
                if (contentLtr) FocusDirection.Left else FocusDirection.Right
            // moveFocus returns false when nothing focusable lies that way, which means the
            // content edge. The key is consumed either way.
            if (!contentFocusManager.moveFocus(direction)) focusRail()
            return true
        }
        return false
    }
}

package tv.own.owntv.features.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Consumes every Back key event while editing; on key up it stops editing the row.
 * Any other key is left unhandled.
 */
internal class BackKeyHandler(
    private val keyboard: SoftwareKeyboardController?,
    private val onDone: () -> Unit,
    private val editing: MutableState<Boolean>,
    private val rowFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        if (it.key != Key.Back) return false
        // Stopping on release only means editing ends once per press, not on both key down and key
        // up.
        if (it.type == KeyEventType.KeyUp) {
            stopEditing(keyboard, onDone, editing, rowFocus)
        }
        // Key down is also claimed, so no other handler sees half of the Back press.
        return true
    }
}

package tv.own.owntv.features.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Ends a row's text editing: hides the keyboard, clears [editing], puts focus back on the row and
 * reports [onDone].
 */
internal fun stopEditing(
    keyboard: SoftwareKeyboardController?,
    onDone: () -> Unit,
    editing: MutableState<Boolean>,
    rowFocus: FocusRequester,
) {
    keyboard?.hide()
    editing.value = false
    // The row may have left the composition already; focus then stays where it is.
    runCatching { rowFocus.requestFocus() }
    onDone()
}

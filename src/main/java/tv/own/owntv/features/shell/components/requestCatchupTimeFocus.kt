package tv.own.owntv.features.shell.components

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Focus the first control of the form shortly after the dialog opens. */
private suspend fun requestCatchupTimeFocus(first: FocusRequester) {
    // Waits 60 ms so the form can attach the requester before focus is requested.
    delay(60)
    // requestFocus throws if the requester isn't attached yet; runCatching swallows that.
    runCatching { first.requestFocus() }
}

/*
 * Holds at most one message in Compose state and shows it until its time runs out. show replaces
 * current, which recomposes InAppToast; that composable waits for the toast's duration and then
 * dismisses that same object, so a message shown in the meantime is left alone and gets its own
 * full time.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** A message shown over the app for a while; a new one replaces the one showing. */
class InAppToastState {
    class Toast(val text: String, val durationMs: Long)

    var current by mutableStateOf<Toast?>(null)
        private set

    fun show(text: String, durationMs: Long = 3500L) {
        current = Toast(text, durationMs)
    }

    fun dismiss(toast: Toast) {
        // This is an identity check: a wait that ends for a replaced toast finds a different
        // object here and does nothing.
        if (current === toast) current = null
    }
}

/** Shows [state]'s current message on a glass pill until its time is up. */
@Composable
fun InAppToast(state: InAppToastState, modifier: Modifier = Modifier) {
    val toast = state.current ?: return
    // Toast is not a data class, so two toasts with the same text are distinct keys, and each one
    // restarts the wait.
    LaunchedEffect(toast) {
        delay(toast.durationMs)
        state.dismiss(toast)
    }
    Text(
        toast.text,
        modifier = modifier
            .background(StageColors.Scrim, RoundedCornerShape(18.mpx))
            .padding(horizontal = 26.mpx, vertical = 14.mpx),
        color = StageColors.Text,
        style = stageText(19, 600),
    )
}

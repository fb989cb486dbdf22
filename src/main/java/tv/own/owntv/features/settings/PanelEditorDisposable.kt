package tv.own.owntv.features.settings

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Effect result whose disposal hands onClosed to the view's message queue.
 */
internal class PanelEditorDisposable(
    private val view: View,
    private val onClosed: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        // Reports the close on the next message-loop turn rather than during disposal.
        view.post(onClosed)
    }
}

package tv.own.owntv.ui.components

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

data class TvImeMetrics(
    val displayHeightPx: Int = 0,
    val visible: Boolean = false,
    val keyboardTopPx: Int = displayHeightPx,
    val obscuredBottomPx: Int = 0,
    val source: Source = Source.NONE,
) {
    enum class Source {
        NONE,
        IME_INSET,
        VISIBLE_FRAME,
        ESTIMATE,
    }
}

/**
 * Where the on-screen keyboard of a window is. TV keyboards often report no IME inset, so the
 * watcher falls back to the visible window frame, and while a field has asked for the keyboard and
 * nothing is measured yet, to the usual keyboard share of the screen.
 */
class TvImeWatcher(private val view: View) {
    var metrics by mutableStateOf(TvImeMetrics())
        private set
    var imeRequested by mutableStateOf(false)
        private set

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { poll() }

    fun attach() {
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        poll()
    }

    fun detach() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    fun onImeRequested() {
        imeRequested = true
        poll()
    }

    fun onImeDismissed() {
        imeRequested = false
        poll()
    }

    fun poll() {
        val display = view.resources.displayMetrics.heightPixels
        val imeBottom = ViewCompat.getRootWindowInsets(view)
            ?.takeIf { it.isVisible(WindowInsetsCompat.Type.ime()) }
            ?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0
        val frame = Rect().also { view.getWindowVisibleDisplayFrame(it) }
        val frameObscured = if (frame.height() > 0) display - frame.bottom else 0
        metrics = metricsFor(display, imeBottom, frameObscured, imeRequested)
    }

    internal companion object {
        /** The keyboard from the IME inset, else from a visible frame cut by more than a sixth, else estimated while requested. */
        fun metricsFor(display: Int, imeBottom: Int, frameObscured: Int, requested: Boolean): TvImeMetrics = when {
            imeBottom > 0 -> TvImeMetrics(display, true, display - imeBottom, imeBottom, TvImeMetrics.Source.IME_INSET)
            frameObscured > display / 6 ->
                TvImeMetrics(display, true, display - frameObscured, frameObscured, TvImeMetrics.Source.VISIBLE_FRAME)
            requested -> {
                val obscured = (display * TvImeDefaults.FALLBACK_KEYBOARD_FRACTION).toInt()
                TvImeMetrics(display, true, display - obscured, obscured, TvImeMetrics.Source.ESTIMATE)
            }
            else -> TvImeMetrics(display)
        }
    }
}

/**
 * Defaults to null, so readers outside a provider must handle no watcher.
 */
val LocalTvImeWatcher = compositionLocalOf<TvImeWatcher?> { null }
/**
 * Without a provider, readers get a default-constructed TvImeMetrics.
 */
val LocalTvImeMetrics = compositionLocalOf { TvImeMetrics() }

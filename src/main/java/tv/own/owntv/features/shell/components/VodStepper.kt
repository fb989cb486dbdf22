package tv.own.owntv.features.shell.components

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * D-pad step engine for a row of posters: each step runs in a single coroutine that scrolls the
 * landing poster into view, waits a frame, then requests focus on its [FocusRequester]. A new
 * step cancels the one still in flight.
 */
class VodStepper(
    private val scope: CoroutineScope,
    private val state: () -> LazyListState
) {
    /**
     * Created lazily per index and never removed, so focus(i) returns the same requester every
     * time.
     */
    private val requesters = HashMap<Int, FocusRequester>()
    /**
     * Index being stepped to; cleared only once focus is requested, so a cancelled step leaves it
     * set until the next stepTo.
     */
    var target: Int? = null; private set
    private var job: Job? = null

    fun focus(i: Int): FocusRequester = requesters.getOrPut(i) { FocusRequester() }

    fun stepTo(i: Int) {
        target = i
        job?.cancel()
        job = scope.launch {
            val ls = state()
            val info = ls.layoutInfo
            val item = info.visibleItemsInfo.firstOrNull { it.index == i }
            val itemWidth = info.visibleItemsInfo.firstOrNull()?.size ?: 0
            // One poster plus one gap: the room kept between the landing and the viewport edge.
            val scrollStep = (itemWidth + info.mainAxisItemSpacing).toFloat()
            // With 200 px posters and 20 px spacing, the step is 220. A poster at offset 100 with
            // the viewport starting at 0 gives 100 - 220 = -120, which scrolls back 120 px.
            val deltaPx = when {
                // Not visible: move one step toward it.
                item == null ->
                    if (i > (info.visibleItemsInfo.lastOrNull()?.index ?: 0)) scrollStep else -scrollStep
                item.offset - scrollStep < info.viewportStartOffset ->
                    item.offset - scrollStep - info.viewportStartOffset
                item.offset + item.size + scrollStep > info.viewportEndOffset ->
                    item.offset + item.size + scrollStep - info.viewportEndOffset
                else -> 0f  // clearly interior
            }
            if (deltaPx != 0f) {
                runCatching { ls.scrollBy(deltaPx) }
            }
            // Still not on screen after the step: jump straight to it.
            if (ls.layoutInfo.visibleItemsInfo.none { it.index == i }) {
                runCatching { ls.scrollToItem(i) }
            }
            // Settle on the next frame, then focus.
            withFrameNanos { }
            runCatching { focus(i).requestFocus() }
            target = null
        }
    }
}

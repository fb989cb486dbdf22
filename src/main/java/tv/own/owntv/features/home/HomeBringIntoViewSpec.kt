package tv.own.owntv.features.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalFoundationApi::class)
class HomeBringIntoViewSpec(
    private val heroFocused: MutableState<Boolean>,
) : BringIntoViewSpec {
    // No scrolling while the hero is focused; otherwise scroll just enough to show the item.
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        if (heroFocused.value) return 0f
        // Overflow past the end, e.g. offset 900, size 300, container 1000 gives 200.
        val finalOffset = offset + size - containerSize
        return when {
            offset >= 0f && finalOffset <= 0f -> 0f
            // If the start is hidden or the item is taller than the container, align its start.
            offset < 0f || size > containerSize -> offset
            else -> finalOffset
        }
    }
}

package tv.own.owntv.features.customize

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls the list back to its first item.
 */
internal suspend fun scrollListToTop(listState: LazyListState) {
    // scrollToItem jumps without animation, so index 0 shows at once.
    listState.scrollToItem(0)
}

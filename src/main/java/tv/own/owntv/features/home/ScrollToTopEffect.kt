/*
 * Scrolls the list back to its first item only when fullBleed is true, and any scroll failure is
 * swallowed.
 */
package tv.own.owntv.features.home

import androidx.compose.foundation.lazy.LazyListState

@Suppress("UNUSED_PARAMETER")
internal suspend fun ScrollToTopEffect(
    fullBleed: Boolean,
    listState: LazyListState
) {
    if (fullBleed) {
        runCatching { listState.scrollToItem(0, 0) }
    }
}

/*
 * Jumps the list to its first item at zero offset, swallowing any thrown failure.
 */
package tv.own.owntv.features.downloads

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollListToTop(listState: LazyListState) {
    try {
        listState.scrollToItem(0, 0)
    } catch (_: Throwable) {
    }
}

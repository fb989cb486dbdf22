/*
 * Waits for two frames to pass, then hands the row id, list state, ids and focus map to focusRow.
 */
package tv.own.owntv.features.downloads

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusRowAfterFrames(
    id: Long,
    rowFocus: HashMap<Long, FocusRequester>,
    listState: LazyListState,
    listIds: List<Long>,
) {
    withFrameNanos { }
    withFrameNanos { }
    focusRow(rowFocus, listState, listIds, id)
}

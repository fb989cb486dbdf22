package tv.own.owntv.features.customize

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.focus.FocusRequester
import androidx.paging.compose.LazyPagingItems

/**
 * Moves focus to the row at [idx], if it has loaded and has a registered focus requester.
 * Focus failures are swallowed.
 */
internal fun focusRowIfPresent(
    items: LazyPagingItems<CustomizeItemRow>,
    idx: Int,
    rowFocusers: Map<String, FocusRequester>,
    scope: ColumnScope,
) {
    // A null entry is a placeholder that has not loaded yet, so nothing is focused.
    val row = items[idx] ?: return
    // runCatching drops errors thrown by requestFocus, such as an unattached requester.
    rowFocusers[row.key]?.let { requester -> scope.runCatching { requester.requestFocus() } }
}

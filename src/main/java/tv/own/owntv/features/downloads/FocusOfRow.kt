/*
 * Turns the row focus map into a per-id FocusRequester lookup through focusOf.
 */
package tv.own.owntv.features.downloads

import androidx.compose.ui.focus.FocusRequester

internal fun focusOfRow(rowFocus: HashMap<Long, FocusRequester>): (Long) -> FocusRequester =
    { id -> focusOf(rowFocus, id) }

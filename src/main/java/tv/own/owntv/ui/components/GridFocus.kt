/*
 * Attaches at most one focus requester to a grid item, by priority: the context item first, then
 * the selected item, then index 0. Any other item is returned unchanged.
 */
package tv.own.owntv.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

public fun Modifier.gridFocusTarget(
  itemId: Long,
  index: Int,
  contextId: Long?,
  contextFocus: FocusRequester,
  selectedId: Long?,
  selectedFocus: FocusRequester,
  firstItemFocus: FocusRequester,
): Modifier = if (contextId != null && itemId == contextId) focusRequester(contextFocus) else if (selectedId != null && itemId == selectedId) focusRequester(selectedFocus) else if (index == 0) focusRequester(firstItemFocus) else this

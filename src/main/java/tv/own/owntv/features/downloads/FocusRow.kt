package tv.own.owntv.features.downloads

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

/** The row's focus requester, made on first use. */
internal fun focusOf(rowFocus: HashMap<Long, FocusRequester>, id: Long): FocusRequester =
    rowFocus.getOrPut(id) { FocusRequester() }

/** Brings row [id] into view and focuses it; a row not in [listIds] is left alone. */
internal suspend fun focusRow(
    rowFocus: HashMap<Long, FocusRequester>,
    listState: LazyListState,
    listIds: List<Long>,
    id: Long,
) {
    val index = listIds.indexOf(id)
    if (index < 0) return
    if (listState.layoutInfo.visibleItemsInfo.none { it.index == index }) listState.scrollToItem(index)
    runCatching { focusOf(rowFocus, id).requestFocus() }
}

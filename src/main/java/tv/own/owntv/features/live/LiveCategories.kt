/*
 * Draws a category list for remote navigation, plus a scroll rule that keeps the next row in
 * sight. Rows are the entries that match the filter text, and each keeps its position in the full
 * list, so the selected index, the per-row focus requesters and the list keys all use that
 * position. Focus can be pushed onto one row once, is reported as rows gain it, and leaves the
 * list with Right.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.features.movies.Category
import tv.own.owntv.features.movies.CategoryEntry
import tv.own.owntv.ui.stage.StageRow
import tv.own.owntv.ui.stage.StageSearchField
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Scrolls a focused item into view with a third of an item to spare at the edge it moves
 * towards, so the next row is already showing; an item in view does not scroll.
 */
@OptIn(ExperimentalFoundationApi::class)
val edgeScrollSpec: BringIntoViewSpec = object : BringIntoViewSpec {
    // Returns the scroll distance, negative towards the start. For a 90 item in a 600 container,
    // room is 30: offset -10 returns -40, leaving the item 30 in from the start; offset 500
    // overshoots by 500 + 90 + 30 - 600 = 20 and returns 20; offset 100 returns 0.
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        // Room is at most half the spare space, so a 500 item in a 600 container gets 50, and an
        // item taller than the container gets none.
        val room = (size / 3f).coerceAtMost(((containerSize - size) / 2f).coerceAtLeast(0f))
        val overEnd = offset + size + room - containerSize
        return when {
            // The start is tested first, so an item that overflows both edges aligns to its start.
            offset - room < 0f -> offset - room
            overEnd > 0f -> overEnd
            else -> 0f
        }
    }
}

/**
 * A section's category rail (or, with [sheet], the category sheet over the titles): a filter
 * field, then one row per entry with its count, the provider folders under [groupsHeading].
 * OK selects a category, a long press opens its options, Right leaves through [onExit].
 * [focusRow] asks for focus on that row once ([onFocusRowTaken] clears it); [railFocus] sits
 * on the selected row.
 */
@Composable
fun LiveCategories(
    entries: List<CategoryEntry>,
    selectedIndex: Int,
    groupsHeading: String,
    sheet: Boolean,
    listState: LazyListState,
    onSelect: (Category) -> Unit,
    onLongSelect: (Category) -> Unit,
    onExit: () -> Unit,
    modifier: Modifier,
    railFocus: FocusRequester,
    focusRow: Int?,
    onFocusRowTaken: () -> Unit,
    onRowFocused: (Int) -> Unit,
    title: String? = null,
    query: String,
    onQueryChange: (String) -> Unit,
) {
    // A blank query keeps every entry; otherwise the trimmed query is matched anywhere in the
    // label, ignoring case, and each entry keeps its original position.
    val shown = entries.withIndex().filter { query.isBlank() || it.value.category.label.contains(query.trim(), ignoreCase = true) }
    // Null when the filter hides every folder, so no heading shows.
    val firstFolder = shown.firstOrNull { it.value.category.key is LiveKey.Folder }?.index
    val rowFocus = remember(entries.size) { List(entries.size) { FocusRequester() } }
    LaunchedEffect(focusRow) {
        val row = focusRow ?: return@LaunchedEffect
        // An index beyond the entries does nothing, and any exception from the request is
        // swallowed.
        runCatching { rowFocus.getOrNull(row)?.requestFocus() }
        // Cleared whether or not focus moved, so each request is tried only once.
        onFocusRowTaken()
    }
    Column(
        if (sheet) modifier.stageGlass(StageRadii.Sheet, true).padding(16.mpx) else modifier,
        verticalArrangement = Arrangement.spacedBy(10.mpx),
    ) {
        title?.let { Text(it, color = StageColors.Text, style = stageText(26, 800)) }
        StageSearchField(query, onQueryChange, stringResource(R.string.content_category_browser_title), Modifier.fillMaxWidth())
        LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(6.mpx)) {
            // Keyed by original position, so rows keep their identity and focus as the filter
            // changes.
            items(shown.size, key = { shown[it].index }) { i ->
                val (index, entry) = shown[i]
                // The heading is drawn inside the first folder's item, so it scrolls with that
                // row.
                if (index == firstFolder && groupsHeading.isNotEmpty()) {
                    Text(groupsHeading, Modifier.padding(start = 18.mpx, top = 8.mpx), color = StageColors.Muted, style = stageText(15, 700))
                }
                // Only the selected row carries railFocus, so railFocus has no target while the
                // filter hides that row. Only a Right key-down is consumed, after calling onExit,
                // so focus never moves right by itself; all other keys pass on.
                StageRow(
                    onClick = { onSelect(entry.category) },
                    height = 56.mpx,
                    modifier = Modifier
                        .focusRequester(rowFocus.getOrElse(index) { FocusRequester() })
                        .then(if (index == selectedIndex) Modifier.focusRequester(railFocus) else Modifier)
                        .onFocusChanged { if (it.isFocused) onRowFocused(index) }
                        .onPreviewKeyEvent {
                            (it.type == KeyEventType.KeyDown && it.key == Key.DirectionRight).also { right -> if (right) onExit() }
                        },
                    onLongClick = { onLongSelect(entry.category) },
                ) { _ ->
                    Text(
                        entry.category.label,
                        Modifier.weight(1f),
                        color = StageColors.Text,
                        style = stageText(20, if (index == selectedIndex) 800 else 500),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A null count shows no number.
                    entry.count?.let { Text("$it", color = StageColors.Muted, style = stageText(16, 500)) }
                }
            }
        }
    }
}

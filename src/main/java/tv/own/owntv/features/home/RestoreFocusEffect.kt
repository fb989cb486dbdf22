/*
 * Scrolls the home list to a chosen row. When restoration is requested, it waits briefly, moves
 * focus there and then reports completion through onRestored. Trending search focus takes priority
 * over the hero, and the hero takes priority over the first data row.
 */
package tv.own.owntv.features.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay
import tv.own.owntv.core.model.HomeRow

@Suppress("UNUSED_PARAMETER")
internal suspend fun RestoreFocusEffect(
    orderedRows: List<HomeRow>,
    restoreFocus: Boolean,
    onRestored: () -> Unit,
    restoreTrendingSearchFocus: Boolean,
    heroVisible: Boolean,
    showHeroFallback: Boolean,
    firstDataRow: HomeRow?,
    trendingVersionsFocus: FocusRequester,
    rowFocusRequester: (HomeRow) -> FocusRequester,
    state: State<HomeUiState>,
    renderRows: List<HomeRow>,
    listState: LazyListState
) {
    // With no rows there is nothing to scroll to, but onRestored still runs so that a pending
    // restore is marked done.
    if (orderedRows.isEmpty()) {
        if (restoreFocus) onRestored()
        return
    }
    val targetRow: HomeRow? =
        when {
            restoreTrendingSearchFocus && state.value.trendingItems.isNotEmpty() -> HomeRow.TRENDING
            restoreFocus && heroVisible && state.value.heroItems.isNotEmpty() -> HomeRow.HERO
            restoreFocus && showHeroFallback -> HomeRow.HERO
            restoreFocus -> firstDataRow
            else -> null
        }
    // A null target gives 0. A target missing from renderRows gives -1, which is raised to 0
    // before scrolling, so both cases scroll to the top.
    val targetIndex =
        targetRow
            ?.let { row -> renderRows.indexOf(row) }
            ?: 0
    runCatching { listState.scrollToItem(targetIndex.coerceAtLeast(0), 0) }
    if (!restoreFocus && !restoreTrendingSearchFocus) return
    // Gives the list a moment after the scroll before any focus request.
    delay(60)
    // State is read again after the delay so focus follows the latest UI state
    val focusTarget =
        when {
            restoreTrendingSearchFocus && state.value.trendingItems.isNotEmpty() -> trendingVersionsFocus
            heroVisible && state.value.heroItems.isNotEmpty() -> rowFocusRequester(HomeRow.HERO)
            showHeroFallback -> rowFocusRequester(HomeRow.HERO)
            firstDataRow != null -> rowFocusRequester(firstDataRow)
            else -> null
        }
    focusTarget?.let { runCatching { it.requestFocus() } }
    onRestored()
}

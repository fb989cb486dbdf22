package tv.own.owntv.features.movies

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.features.search.Reveal

private fun playlistMarksOf(playlistMarks: State<Map<Long, PlaylistMark>>) = playlistMarks.value
private fun categoriesOpenOf(categoriesOpen: MutableState<Boolean>) = categoriesOpen.value
internal fun setCategoriesOpen(categoriesOpen: MutableState<Boolean>, v: Boolean) { categoriesOpen.value = v }
private fun sheetHadFocusOf(sheetHadFocus: MutableState<Boolean>) = sheetHadFocus.value
private fun setSheetHadFocus(sheetHadFocus: MutableState<Boolean>, v: Boolean) { sheetHadFocus.value = v }
private fun sortOpenOf(sortOpen: MutableState<Boolean>) = sortOpen.value
private fun setSortOpen(sortOpen: MutableState<Boolean>, v: Boolean) { sortOpen.value = v }
private fun railCountsOf(railCounts: State<Map<LiveKey, Int>>) = railCounts.value
private fun gridPaneFocusedOf(gridPaneFocused: MutableState<Boolean>) = gridPaneFocused.value
private fun setGridPaneFocused(gridPaneFocused: MutableState<Boolean>, v: Boolean) { gridPaneFocused.value = v }
private fun railPaneFocusedOf(railPaneFocused: MutableState<Boolean>) = railPaneFocused.value
private fun setRailPaneFocused(railPaneFocused: MutableState<Boolean>, v: Boolean) { railPaneFocused.value = v }
private fun cachedPostersOf(cachedPosters: State<Map<Long, String>>) = cachedPosters.value
private fun revealOf(reveal: State<Reveal>) = reveal.value

/**
 * Move focus to the current title. Tries [selFocus] first, then [contextFocus], then
 * [firstItemFocus]. Returns true when one of them accepted focus.
 */
internal fun focusCurrentTitle(
    selFocus: FocusRequester,
    contextFocus: FocusRequester,
    firstItemFocus: FocusRequester,
): Boolean =
    runCatching { selFocus.requestFocus() }.getOrDefault(false) ||
        runCatching { contextFocus.requestFocus() }.getOrDefault(false) ||
        runCatching { firstItemFocus.requestFocus() }.getOrDefault(false)

/** Scroll to the remembered or selected title and move focus onto the titles. */
private fun focusTitles(
    perCategoryMovieIds: androidx.compose.runtime.snapshots.SnapshotStateMap<LiveKey, Long>,
    scope: kotlinx.coroutines.CoroutineScope,
    rememberMovies: State<Boolean>,
    selectedKey: State<LiveKey>,
    selectedMovie: State<MovieEntity?>,
    movies: androidx.paging.compose.LazyPagingItems<MovieEntity>,
    usesList: Boolean,
    effectiveListState: androidx.compose.foundation.lazy.LazyListState,
    effectiveGridState: androidx.compose.foundation.lazy.grid.LazyGridState,
    gridPaneFocused: MutableState<Boolean>,
    selFocus: FocusRequester,
    contextFocus: FocusRequester,
    firstItemFocus: FocusRequester,
    listSearchFocus: FocusRequester,
) {
    // A title remembered for this category wins over the global selection. With none remembered,
    // the selected movie's id is used. This may still be null.
    val targetId = if (rememberMoviesOf(rememberMovies)) {
        perCategoryMovieIds[selectedKeyOf(selectedKey)] ?: selectedMovieOf(selectedMovie)?.id
    } else {
        selectedMovieOf(selectedMovie)?.id
    }
    scope.launch {
        // With no titles loaded, focus the rail's search field instead.
        if (movies.itemCount <= 0) {
            // The rail's search field may not be attached yet, so a failed request is ignored.
            runCatching { listSearchFocus.requestFocus() }
            return@launch
        }
        // Only loaded items are searched. An id that is not loaded, or not present, falls back to
        // index 0.
        val targetIdx = targetId
            ?.let { id -> movies.itemSnapshotList.items.indexOfFirst { it.id == id } }
            ?.takeIf { it >= 0 } ?: 0
        scrollToIndex(usesList, effectiveListState, effectiveGridState, targetIdx)
        // Wait one frame so the item scrolled to is composed and its requester attached before
        // focus is asked for.
        withFrameNanos {}
        // Retry focus once per frame for 40 frames, unless the grid pane already holds focus.
        repeat(40) {
            // Once the grid pane holds focus, later frames leave it alone. The loop never breaks
            // early, so it always runs all 40 frames. With no target id, the first item is focused
            // directly instead of trying the selection chain.
            if (!gridPaneFocusedOf(gridPaneFocused) &&
                (targetId == null || !focusCurrentTitle(selFocus, contextFocus, firstItemFocus))
            ) {
                runCatching { firstItemFocus.requestFocus() }
            }
            withFrameNanos {}
        }
    }
}

private fun cinematicSheetPct(cinematicSheetPct: State<Int>) = cinematicSheetPct.value

private fun catFocusIndexOf(catFocusIndex: MutableState<Int?>) = catFocusIndex.value
private fun setCatFocusIndex(catFocusIndex: MutableState<Int?>, v: Int?) { catFocusIndex.value = v }

/** The focused rail row, falling back to the selected row. */
private fun railFocusIndex(selectedIndex: Int, catFocusIndex: MutableState<Int?>): Int =
    catFocusIndexOf(catFocusIndex) ?: selectedIndex

/** Report the focused movie and remember it for the current category when enabled. */
private fun movieFocusedAction(
    vm: MovieViewModel,
    perCategoryMovieIds: androidx.compose.runtime.snapshots.SnapshotStateMap<LiveKey, Long>,
    rememberMovies: State<Boolean>,
    selectedKey: State<LiveKey>,
    m: MovieEntity,
) {
    vm.onMovieFocused(m)
    // Only the last focused movie per category is kept; each new focus overwrites it.
    if (rememberMoviesOf(rememberMovies)) perCategoryMovieIds[selectedKeyOf(selectedKey)] = m.id
}

/**
 * Index of the selected movie among the loaded items, or the first visible item when the
 * selection is not among them.
 */
private fun resolveScrollIndex(
    selectedMovie: State<MovieEntity?>,
    movies: androidx.paging.compose.LazyPagingItems<MovieEntity>,
    usesList: Boolean,
    effectiveListState: androidx.compose.foundation.lazy.LazyListState,
    effectiveGridState: androidx.compose.foundation.lazy.grid.LazyGridState,
): Int {
    val sel = selectedMovieOf(selectedMovie)
    var idx = if (sel == null) -1 else movies.itemSnapshotList.items.indexOfFirst { it.id == sel.id }
    // Found in the loaded items; otherwise fall back to what is on screen, which is never
    // negative.
    if (idx >= 0) return idx
    return if (usesList) effectiveListState.firstVisibleItemIndex else effectiveGridState.firstVisibleItemIndex
}

/** Launch a coroutine that scrolls to [idx], reports the movie there through [onMovieFocus]
 *  and moves focus into the movie pane. */
private fun launchFocusPane(
    scope: kotlinx.coroutines.CoroutineScope,
    movies: androidx.paging.compose.LazyPagingItems<MovieEntity>,
    onMovieFocus: (MovieEntity) -> Unit,
    usesList: Boolean,
    effectiveListState: androidx.compose.foundation.lazy.LazyListState,
    effectiveGridState: androidx.compose.foundation.lazy.grid.LazyGridState,
    selFocus: FocusRequester,
    firstItemFocus: FocusRequester,
    idx: Int,
) {
    scope.launch {
        scrollToIndex(usesList, effectiveListState, effectiveGridState, idx)
        withFrameNanos {}
        // idx can come from firstVisibleItemIndex and exceed the loaded count, so it is
        // bounds-checked before peek. Unlike get, peek does not trigger a page load.
        if (idx in 0 until movies.itemCount) {
            movies.peek(idx)?.let(onMovieFocus)
        }
        // requestFocus throws when the requester is not attached, so failure and exceptions both
        // fall through to the first item.
        if (!runCatching { selFocus.requestFocus() }.getOrDefault(false)) {
            runCatching { firstItemFocus.requestFocus() }
        }
    }
}

private fun searchEditingOf(searchEditing: MutableState<Boolean>) = searchEditing.value
private fun setSearchEditing(searchEditing: MutableState<Boolean>, v: Boolean) { searchEditing.value = v }

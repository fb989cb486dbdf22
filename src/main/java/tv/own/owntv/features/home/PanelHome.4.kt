package tv.own.owntv.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.theme.mpx

// Lazy-list item builders for the home dashboard: the refresh button row and the poster
// rails (popular, continue watching and local content).

private fun LazyListScope.refreshButtonItem(
    firstFocusRequester: FocusRequester,
    refreshing: MutableState<Boolean>,
    revision: MutableIntState,
) {
    // Reads refreshing and revision as state, so a change to either recomposes only this item.
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(12.mpx)) {
            // Attaching firstFocusRequester here lets the screen move initial focus onto this
            // button; the label switches to the refreshing text while a reload runs.
            StageButton(
                if (refreshing.value) stringResource(R.string.panel_refreshing) else stringResource(R.string.panel_refresh_home),
                // Bumping the revision triggers a reload unless one is already running.
                onClick = { if (!refreshing.value) revision.intValue += 1 },
                modifier = Modifier.focusRequester(firstFocusRequester),
                fontSize = 19,
            )
        }
    }
}

/**
 * Every rail builder receives the same select and focus callbacks, so one selected tile and one
 * focused tile are shared across all rails.
 */
private fun LazyListScope.popularMoviesRail(
    popularMovies: List<HomeTile>,
    setSelectedTile: (HomeTile) -> Unit,
    setFocusedTile: (HomeTile) -> Unit,
) {
    // Adds exactly one list item even when the tile list is empty; to hide a rail, callers must
    // skip this call.
    item {
        PosterRail(
            title = stringResource(R.string.panel_popular_movies_tmdb),
            tiles = popularMovies,
            onSelect = setSelectedTile,
            onFocus = setFocusedTile,
        )
    }
}

private fun LazyListScope.popularSeriesRail(
    popularSeries: List<HomeTile>,
    setSelectedTile: (HomeTile) -> Unit,
    setFocusedTile: (HomeTile) -> Unit,
) {
    item {
        PosterRail(
            title = stringResource(R.string.panel_popular_series_tmdb),
            tiles = popularSeries,
            onSelect = setSelectedTile,
            onFocus = setFocusedTile,
        )
    }
}

/**
 * Like the other rails, the order of these builder calls sets the rail order on screen.
 */
private fun LazyListScope.continueWatchingRail(
    continued: List<HomeTile>,
    setSelectedTile: (HomeTile) -> Unit,
    setFocusedTile: (HomeTile) -> Unit,
) {
    item {
        PosterRail(
            title = stringResource(R.string.panel_continue_watching),
            tiles = continued,
            onSelect = setSelectedTile,
            onFocus = setFocusedTile,
        )
    }
}

private fun LazyListScope.localMoviesRail(
    localMovies: List<HomeTile>,
    setSelectedTile: (HomeTile) -> Unit,
    setFocusedTile: (HomeTile) -> Unit,
) {
    item {
        PosterRail(
            title = stringResource(R.string.panel_movies_from_your_service),
            tiles = localMovies,
            onSelect = setSelectedTile,
            onFocus = setFocusedTile,
        )
    }
}

private fun LazyListScope.localSeriesRail(
    localSeries: List<HomeTile>,
    setSelectedTile: (HomeTile) -> Unit,
    setFocusedTile: (HomeTile) -> Unit,
) {
    item {
        PosterRail(
            title = stringResource(R.string.panel_series_from_your_service),
            tiles = localSeries,
            onSelect = setSelectedTile,
            onFocus = setFocusedTile,
        )
    }
}

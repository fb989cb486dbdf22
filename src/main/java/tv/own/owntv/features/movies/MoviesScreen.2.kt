package tv.own.owntv.features.movies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemContentType
import androidx.paging.compose.itemKey
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.features.shell.components.VodListRow
import tv.own.owntv.features.shell.components.VodStepper
import tv.own.owntv.features.shell.components.vodLine
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.gridFocusTarget
import tv.own.owntv.ui.theme.mpx

// This excerpt of the movies screen's top-level functions holds the vertical list pane with its
// movie rows, and the grid pane.
//
// Used here, declared in other parts:
//   private fun moviesKeyHandler(openMenu: (MovieEntity, Int) -> Unit, movie: MovieEntity, index: Int, locked: Boolean, itemScope: LazyItemScope, stepper: VodStepper, railFocus: FocusRequester, movies: LazyPagingItems<MovieEntity>): (KeyEvent) -> Boolean
//   @Composable private fun moviesGridItem(movies: LazyPagingItems<MovieEntity>, posterW: Dp, contextFocus: FocusRequester, targetMovieId: Long?, selFocus: FocusRequester, firstItemFocus: FocusRequester, onMovieFocus: (MovieEntity) -> Unit, startMovie: (MovieEntity) -> Unit, movieProgress: State<Map<Long, PlaybackProgressEntity>>, vm: MovieViewModel, contextMovieIdState: MutableState<Long>, openMenu: (MovieEntity, Int) -> Unit, posterOf: (MovieEntity) -> String?, item: LazyGridItemScope, index: Int)
@Composable
private fun ColumnScope.moviesListPane(
    movies: LazyPagingItems<MovieEntity>,
    listState: LazyListState,
    stepper: VodStepper,
    onMovieFocus: (MovieEntity) -> Unit,
    movieProgress: State<Map<Long, PlaybackProgressEntity>>,
    playlistMarks: State<Map<Long, PlaylistMark>>,
    vm: MovieViewModel,
    targetMovieId: Long?,
    contextFocus: FocusRequester,
    locked: Boolean,
    startMovie: (MovieEntity) -> Unit,
    posterOf: (MovieEntity) -> String?,
    railFocus: FocusRequester,
    openMenu: (MovieEntity, Int) -> Unit,
    contextMovieIdState: MutableState<Long>,
    selFocus: FocusRequester,
    firstItemFocus: FocusRequester,
    glowRoom: androidx.compose.ui.unit.Dp,
    glowWide: Modifier,
) {
    // weight(1f) makes the list take the height left in the parent column; glowWide is applied
    // after the width and height are set.
    val gridModifier =
        Modifier
            .fillMaxWidth()
            .weight(1f)
            .then(glowWide)
    LazyColumn(
        state = listState,
        contentPadding = PaddingValues(start = glowRoom, end = glowRoom, bottom = 16.mpx),
        verticalArrangement = Arrangement.spacedBy(6.mpx),
        modifier = gridModifier,
    ) {
        // Rows are keyed by movie id, so focus and scroll position follow a movie while pages load
        // or shift.
        items(
            count = movies.itemCount,
            key = movies.itemKey { it.id },
            contentType = movies.itemContentType { "movie" },
        ) { idx ->
            val movie = movies[idx] ?: return@items
            // Each row takes the focus requester the stepper holds for its index, so the stepper
            // can move focus by position.
            val rowFocus = stepper.focus(idx)
            // Reading contextMovieIdState.value here recomposes the row when the context movie
            // changes. onFocusChanged comes after focusRequester so it reports focus moved to this
            // row by the stepper.
            val rowModifier =
                Modifier.gridFocusTarget(
                    movie.id,
                    idx,
                    contextMovieIdState.value,
                    contextFocus,
                    targetMovieId,
                    selFocus,
                    firstItemFocus,
                ).focusRequester(rowFocus)
                    .onFocusChanged { if (it.isFocused) onMovieFocus(movie) }
            // This handler is attached with onPreviewKeyEvent, so it sees each key before the
            // row's own handling and can consume it first.
            val rowHandler =
                moviesKeyHandler(
                    openMenu = openMenu,
                    movie = movie,
                    index = idx,
                    locked = locked,
                    itemScope = this,
                    stepper = stepper,
                    railFocus = railFocus,
                    movies = movies,
                )
            // Reading the progress and mark maps inside the item makes rows recompose when either
            // map changes.
            val progress = movieProgress.value[movie.id]
            val completed = progress != null && vm.isMovieCompleted(progress)
            VodListRow(
                title = movie.name,
                meta = vodLine(movie.year, movie.rating, movie.durationSecs),
                imageUrl = posterOf(movie),
                fallbackIcon = OwnTVIcon.MOVIES,
                progressFraction =
                    if (!completed && progress != null && progress.durationMs > 0) {
                        // Fraction of the movie watched, e.g. positionMs 30000 of durationMs
                        // 120000 gives 0.25. The durationMs > 0 check keeps a zero duration from
                        // producing NaN or Infinity.
                        progress.positionMs.toFloat() / progress.durationMs.toFloat()
                    } else {
                        // Null means no progress bar: the movie is completed, has no progress
                        // entry, or has no usable duration.
                        null
                    },
                badge = playlistMarks.value[movie.sourceId],
                onSelect = { startMovie(movie) },
                onOpenMenu = { openMenu(movie, idx) },
                modifier =
                    rowModifier.onPreviewKeyEvent(rowHandler),
            )
        }
    }
}

/**
 * Grid pane over the same paged movies, with a fixed column count; each cell is built by
 * moviesGridItem from its index.
 */
@Composable
private fun ColumnScope.moviesGridPane(
    movies: LazyPagingItems<MovieEntity>,
    gridState: LazyGridState,
    columns: Int,
    posterW: Dp,
    onMovieFocus: (MovieEntity) -> Unit,
    movieProgress: State<Map<Long, PlaybackProgressEntity>>,
    vm: MovieViewModel,
    targetMovieId: Long?,
    contextFocus: FocusRequester,
    startMovie: (MovieEntity) -> Unit,
    posterOf: (MovieEntity) -> String?,
    openMenu: (MovieEntity, Int) -> Unit,
    contextMovieIdState: MutableState<Long>,
    selFocus: FocusRequester,
    firstItemFocus: FocusRequester,
    glowRoom: androidx.compose.ui.unit.Dp,
    glowWide: Modifier,
) {
    val gridModifier =
        Modifier
            .fillMaxWidth()
            .weight(1f)
            .then(glowWide)
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        state = gridState,
        contentPadding =
            PaddingValues(start = glowRoom, top = 12.mpx, end = glowRoom, bottom = 24.mpx),
        verticalArrangement = Arrangement.spacedBy(30.mpx),
        horizontalArrangement = Arrangement.spacedBy(20.mpx),
        modifier = gridModifier,
    ) {
        // Same id keys and content type as the list pane, so cells keep their identity while pages
        // load.
        items(
            count = movies.itemCount,
            key = movies.itemKey { it.id },
            contentType = movies.itemContentType { "movie" },
        ) { idx ->
            moviesGridItem(
                movies,
                posterW,
                contextFocus,
                targetMovieId,
                selFocus,
                firstItemFocus,
                onMovieFocus,
                startMovie,
                movieProgress,
                vm,
                contextMovieIdState,
                openMenu,
                posterOf,
                this,
                idx,
            )
        }
    }
}

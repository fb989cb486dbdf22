package tv.own.owntv.features.movies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Dp
import androidx.paging.compose.itemContentType
import androidx.paging.compose.itemKey
import androidx.paging.compose.LazyPagingItems
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.features.shell.components.VodPosterArt
import tv.own.owntv.features.shell.components.vodRating
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.gridFocusTarget
import tv.own.owntv.ui.stage.StagePoster
import tv.own.owntv.ui.theme.mpx

/** Converts a 1920-px-designed dimension to Dp at the given screen width. */
private fun fx(screenW: Dp, px: Int): Dp = screenW * (px.toFloat() / 1920f)

@Composable
private fun ColumnScope.moviesGridContent(
    columns: Int,
    glowRoom: Dp,
    effectiveGridState: LazyGridState,
    movies: LazyPagingItems<MovieEntity>,
    movieProgress: State<Map<Long, PlaybackProgressEntity>>,
    vm: MovieViewModel,
    targetMovieId: Long?,
    onMovieFocus: (MovieEntity) -> Unit,
    startMovie: (MovieEntity) -> Unit,
    posterOf: (MovieEntity) -> String?,
    screenW: Dp,
    contextFocus: FocusRequester,
    selFocus: FocusRequester,
    firstItemFocus: FocusRequester,
    contextMovieId: MutableState<Long?>,
    openMenu: (MovieEntity, Int) -> Unit,
    categoriesOpen: MutableState<Boolean>,
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        contentPadding = PaddingValues(start = fx(screenW, 84), end = fx(screenW, 64), top = 14.mpx, bottom = glowRoom),
        verticalArrangement = Arrangement.spacedBy(30.mpx),
        horizontalArrangement = Arrangement.spacedBy(26.mpx),
        modifier = Modifier.fillMaxWidth().weight(1f),
        state = effectiveGridState,
    ) {
        items(
            count = movies.itemCount,
            key = movies.itemKey { it.id },
            contentType = movies.itemContentType { "movie" },
        ) { idx ->
            val movie = movies[idx] ?: return@items
            val prog = movieProgress.value[movie.id]
            // A movie with no progress record counts as not watched.
            val watched = prog?.let { vm.isMovieCompleted(it) } ?: false
            val progress = prog?.let { p ->
                if (p.durationMs > 0) p.positionMs.toFloat() / p.durationMs else null
            }
            // A rating of zero or below is treated as no rating.
            val rating = (movie.rating?.takeIf { it > 0 })?.let { vodRating(it) }
            StagePoster(
                title = movie.name,
                onClick = { startMovie(movie) },
                width = 196.mpx,
                height = 294.mpx,
                rating = rating,
                progress = progress,
                watched = watched,
                onOptions = { openMenu(movie, idx) },
                modifier = Modifier
                    .gridFocusTarget(
                        id = movie.id,
                        index = idx,
                        contextId = contextMovieId.value,
                        contextFocus = contextFocus,
                        targetId = targetMovieId,
                        selFocus = selFocus,
                        firstItem = firstItemFocus,
                    )
                    .onFocusChanged { if (it.isFocused) onMovieFocus(movie) }
                    .onPreviewKeyEvent { event ->
                        // Menu key opens the options menu; left on the first column opens the categories.
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        when {
                            event.key == Key.Menu -> {
                                openMenu(movie, idx)
                                true
                            }
                            // idx % columns is the column, so with 6 columns the indices 0, 6 and
                            // 12 open the categories. Returning true consumes the key so focus
                            // does not also move.
                            event.key == Key.DirectionLeft && idx % columns == 0 -> {
                                categoriesOpen.value = true
                                true
                            }
                            else -> false
                        }
                    },
            ) { VodPosterArt(posterOf(movie), OwnTVIcon.MOVIES) }
        }
    }
}

/** Places the content shifted left by [extra] pixels. */
private fun Placeable.PlacementScope.moviesScreenPlace(placeable: Placeable, extra: Int) {
    // A negative x moves the content left by extra pixels, with no vertical shift.
    placeable.place(-extra, 0)
}

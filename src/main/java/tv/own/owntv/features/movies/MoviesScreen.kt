/*
 * Renders the movies section of a TV interface with Compose. MoviesScreen collects the view
 * model's flows into states, creates the screen-local cells for popups, focus and scrolling, and
 * passes them to MoviesScreenBoxContent. That composable lays out one of two designs: the
 * cinematic stage, with a hero, a tool row, a poster grid and a category sheet, or the split
 * layout, with a category rail, a list or grid pane and a details card. Items report focus through
 * onMovieFocus, play through startMovie, which applies the resume mode, and open the options popup
 * through openMenu, which stores the movie in contextMovie. Popup actions clear their cell and
 * call the view model. Several effects then return focus to the current title through
 * focusCurrentTitle, which tries selFocus, contextFocus and firstItemFocus in that order.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package tv.own.owntv.features.movies

import androidx.compose.foundation.ExperimentalFoundationApi

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.paging.compose.collectAsLazyPagingItems
import tv.own.owntv.core.settings.PanelSection
import tv.own.owntv.features.shell.components.CategoryContextMenu
import tv.own.owntv.features.shell.components.MediaDetailsScreen
import tv.own.owntv.ui.components.MoveOrderOverlay
import tv.own.owntv.ui.components.TextInputDialog
import tv.own.owntv.ui.stage.StageMenuChoice
import tv.own.owntv.ui.stage.StageMenuItem
import tv.own.owntv.ui.stage.StagePopup
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemContentType
import androidx.paging.compose.itemKey
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import tv.own.owntv.R
import tv.own.owntv.core.customize.CategoryMove
import tv.own.owntv.core.customize.CategoryRestorePlan
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.dao.LinkedSubtitle
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.metadata.MetadataCast
import tv.own.owntv.core.metadata.MetadataImages
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.settings.PanelShares
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.features.customize.MoveTarget
import tv.own.owntv.features.live.LiveCategories
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.features.live.edgeScrollSpec
import tv.own.owntv.features.search.Reveal
import tv.own.owntv.features.settings.data.computePanelWidths
import tv.own.owntv.features.shell.components.MediaDetailsUi
import tv.own.owntv.features.shell.components.VodCinematicBackdrop
import tv.own.owntv.features.shell.components.VodDetailsCard
import tv.own.owntv.features.shell.components.VodHeader
import tv.own.owntv.features.shell.components.VodHero
import tv.own.owntv.features.shell.components.VodListRow
import tv.own.owntv.features.shell.components.VodPosterArt
import tv.own.owntv.features.shell.components.VodSortTool
import tv.own.owntv.features.shell.components.VodStepper
import tv.own.owntv.features.shell.components.VodTitleInfo
import tv.own.owntv.features.shell.components.cinematicQualityBadges
import tv.own.owntv.features.shell.components.vodCount
import tv.own.owntv.features.shell.components.vodLine
import tv.own.owntv.features.shell.components.vodRating
import tv.own.owntv.features.shell.components.vodSortLabel
import tv.own.owntv.ui.components.InAppToastState
import tv.own.owntv.ui.components.TrailerPlayer
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.gridFocusTarget
import tv.own.owntv.ui.format.localizedInteger
import tv.own.owntv.ui.stage.StageKeyHints
import tv.own.owntv.ui.stage.StagePoster
import tv.own.owntv.ui.stage.StageSearchField
import tv.own.owntv.ui.stage.StageSegmented
import tv.own.owntv.ui.stage.StageTool
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** Converts a 1920-px-designed dimension to Dp at the given screen width. */
private fun fx(screenW: Dp, px: Int): Dp = screenW * (px.toFloat() / 1920f)

/**
 * Poster grid for the cinematic layout, with a fixed column count chosen by
 * MoviesScreenBoxContent. Each poster gets its progress bar and watched flag from movieProgress,
 * which is keyed by movie id. Focus on a poster is reported through onMovieFocus. On key-down,
 * Menu opens the options, and Left on a poster in the first column opens the category sheet by
 * setting categoriesOpen. Left on any other column is left to normal focus movement. The bottom
 * padding is glowRoom, which is the 24 gap the caller passes in.
 */
@Composable
private fun ColumnScope.CinematicMovieGrid(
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
    // The start and end padding use fx(84) and fx(64), the same two margins the caller subtracts
    // when it works out how many columns fit. That keeps the column count and the real free width
    // in agreement.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        contentPadding = PaddingValues(start = fx(screenW, 84), end = fx(screenW, 64), top = 14.mpx, bottom = glowRoom),
        verticalArrangement = Arrangement.spacedBy(30.mpx),
        horizontalArrangement = Arrangement.spacedBy(26.mpx),
        modifier = Modifier.fillMaxWidth().weight(1f),
        state = effectiveGridState,
    ) {
        // Keying each item by movie id keeps scroll position and focus attached to the same title
        // while Paging loads or reorders pages. A not-yet-loaded slot renders nothing, because of
        // the early return below.
        items(
            count = movies.itemCount,
            key = movies.itemKey { it.id },
            contentType = movies.itemContentType { "movie" },
        ) { idx ->
            val movie = movies[idx] ?: return@items
            // A movie with no progress record gets neither a progress bar nor the watched flag.
            val prog = movieProgress.value[movie.id]
            // Whether a movie counts as watched is decided only by vm.isMovieCompleted, so any
            // completion threshold lives in the view model.
            val watched = prog?.let { vm.isMovieCompleted(it) } ?: false
            // Watched fraction. For example, positionMs 1,800,000 of durationMs 7,200,000 gives
            // 0.25. A duration of zero or less gives null, so no bar is drawn and no division by
            // zero happens.
            val progress = prog?.let { p ->
                if (p.durationMs > 0) p.positionMs.toFloat() / p.durationMs else null
            }
            // Only a positive rating is formatted. A null or zero rating shows no rating on the
            // card.
            val rating = (movie.rating?.takeIf { it > 0 })?.let { vodRating(it) }
            // The card has fixed dimensions of 196 wide and 294 tall, which is a 2:3 poster. Those
            // 196 plus the 26 horizontal spacing give the 222 used for the column count in
            // MoviesScreenBoxContent.
            StagePoster(
                title = movie.name,
                onPlay = { startMovie(movie) },
                cardWidth = 196.mpx,
                posterHeight = 294.mpx,
                rating = rating,
                progressFraction = progress,
                completed = watched,
                onOpenMenu = { openMenu(movie, idx) },
                modifier = Modifier
                    .gridFocusTarget(
                        itemId = movie.id,
                        index = idx,
                        contextId = contextMovieId.value,
                        contextFocus = contextFocus,
                        selectedId = targetMovieId,
                        selectedFocus = selFocus,
                        firstItemFocus = firstItemFocus,
                    )
                    .onFocusChanged { if (it.isFocused) onMovieFocus(movie) }
                    .onPreviewKeyEvent { event ->
                        // Menu key opens the options menu; left on the first column opens the categories.
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Each branch returns true to consume the key, so the default focus search
                        // does not also move. Any other key falls through as false.
                        when {
                            // Menu passes the item's index along with the movie. The openMenu
                            // built in MoviesScreen ignores the index and records only the movie
                            // and its id.
                            event.key == Key.Menu -> {
                                openMenu(movie, idx)
                                true
                            }
                            // idx % columns == 0 is true only for the first column. With 6
                            // columns, that is indices 0, 6, 12 and so on.
                            event.key == Key.DirectionLeft && idx % columns == 0 -> {
                                // Opening the sheet dims the stage and composes the category sheet
                                // in MoviesScreenBoxContent, which then has its own Back handling.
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
    // A negative x moves the placeable left by extra pixels. This is the same shift the widened
    // modifier in MoviesScreenBoxContent applies inline.
    placeable.place(-extra, 0)
}

// This excerpt of the movies screen's top-level functions holds the vertical list pane with its
// movie rows, and the grid pane.
//
// Used here, declared in other parts:
//   private fun moviesKeyHandler(openMenu: (MovieEntity, Int) -> Unit, movie: MovieEntity, index: Int, locked: Boolean, itemScope: LazyItemScope, stepper: VodStepper, railFocus: FocusRequester, movies: LazyPagingItems<MovieEntity>): (KeyEvent) -> Boolean
//   @Composable private fun moviesGridItem(movies: LazyPagingItems<MovieEntity>, posterW: Dp, contextFocus: FocusRequester, targetMovieId: Long?, selFocus: FocusRequester, firstItemFocus: FocusRequester, onMovieFocus: (MovieEntity) -> Unit, startMovie: (MovieEntity) -> Unit, movieProgress: State<Map<Long, PlaybackProgressEntity>>, vm: MovieViewModel, contextMovieIdState: MutableState<Long>, openMenu: (MovieEntity, Int) -> Unit, posterOf: (MovieEntity) -> String?, item: LazyGridItemScope, index: Int)
@Composable
private fun ColumnScope.MovieListRows(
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
    contextMovieIdState: MutableState<Long?>,
    selFocus: FocusRequester,
    firstItemFocus: FocusRequester,
    glowRoom: androidx.compose.ui.unit.Dp,
    glowWide: Modifier,
) {
    // weight(1f) gives the list the height left in the column under the tool row. glowWide is the
    // widened layout modifier, which lets the content extend past the pane edges.
    val gridModifier =
        Modifier
            .fillMaxWidth()
            .weight(1f)
            .then(glowWide)
    // The start and end padding equal the width glowWide adds on each side. Rows therefore line up
    // with the pane edges, while the space the rows can draw into reaches past them.
    LazyColumn(
        state = listState,
        contentPadding = PaddingValues(start = glowRoom, end = glowRoom, bottom = 16.mpx),
        verticalArrangement = Arrangement.spacedBy(6.mpx),
        modifier = gridModifier,
    ) {
        // Rows are keyed by movie id, the same as in both grids, so switching rows keeps each
        // title's identity.
        items(
            count = movies.itemCount,
            key = movies.itemKey { it.id },
            contentType = movies.itemContentType { "movie" },
        ) { idx ->
            val movie = movies[idx] ?: return@items
            // The stepper hands out a requester for each row. moviesKeyHandler later asks the same
            // stepper to stepTo a neighbouring index on Up and Down.
            val rowFocus = stepper.focus(idx)
            // The row passes its id, index, the context id and the three shared requesters to
            // gridFocusTarget. It then also attaches its own stepper requester, so the row can be
            // reached either way.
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
            // A new key handler is built for each row with that row's index captured. Up, Down and
            // Left decisions therefore depend on where the row sits in the paged list.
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
            // Progress lookup by movie id. With no record, completed is false and the bar is
            // hidden.
            val progress = movieProgress.value[movie.id]
            // The && short-circuits, so isMovieCompleted is only asked about a record that exists.
            val completed = progress != null && vm.isMovieCompleted(progress)
            // The metadata line comes from year, rating and duration through vodLine. The badge
            // comes from playlistMarks keyed by the movie's sourceId, not by its id.
            VodListRow(
                title = movie.name,
                meta = vodLine(movie.year, movie.rating, movie.durationSecs),
                imageUrl = posterOf(movie),
                fallbackIcon = OwnTVIcon.MOVIES,
                progressFraction =
                    if (!completed && progress != null && progress.durationMs > 0) {
                        // Both sides are converted to Float, so, for example, 3,600,000 of
                        // 5,400,000 gives about 0.667 rather than the integer result 0.
                        progress.positionMs.toFloat() / progress.durationMs.toFloat()
                    } else {
                        // A completed movie, a missing record or a zero duration all give null,
                        // and the row then draws no progress bar. Unlike the grid, the list hides
                        // the bar once a title is completed.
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
 * Poster grid for the split layout. The caller supplies the column count and the poster width
 * derived from the pane width. Each cell is drawn by moviesGridItem, so all per-movie logic for
 * this grid is in that function.
 */
@Composable
private fun ColumnScope.MovieGrid(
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
    contextMovieIdState: MutableState<Long?>,
    selFocus: FocusRequester,
    firstItemFocus: FocusRequester,
    glowRoom: androidx.compose.ui.unit.Dp,
    glowWide: Modifier,
) {
    // Same sizing as the list: take the remaining height, then widen with glowWide so drawing can
    // spill past the pane edges.
    val gridModifier =
        Modifier
            .fillMaxWidth()
            .weight(1f)
            .then(glowWide)
    // The horizontal spacing of 20 must match the 20 that MoviesScreenBoxContent subtracts when it
    // splits the pane width into posterW.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        state = gridState,
        contentPadding =
            PaddingValues(start = glowRoom, top = 12.mpx, end = glowRoom, bottom = 24.mpx),
        verticalArrangement = Arrangement.spacedBy(30.mpx),
        horizontalArrangement = Arrangement.spacedBy(20.mpx),
        modifier = gridModifier,
    ) {
        // Items are keyed by movie id. An unloaded slot is handled inside moviesGridItem, which
        // returns without drawing anything.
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
                idx,
            )
        }
    }
}

/**
 * One cell of the split-layout grid. The poster is posterW wide and 1.5 times as tall. The
 * progress fraction is passed even for completed titles, together with the completed flag. Its key
 * handler reacts to Menu on key-up only. There is no Left-in-first-column rule here, so Left moves
 * focus by the default search.
 */
@Composable
private fun LazyGridItemScope.moviesGridItem(
    movies: LazyPagingItems<MovieEntity>,
    posterW: Dp,
    contextFocus: FocusRequester,
    targetMovieId: Long?,
    selFocus: FocusRequester,
    firstItemFocus: FocusRequester,
    onMovieFocus: (MovieEntity) -> Unit,
    startMovie: (MovieEntity) -> Unit,
    movieProgress: State<Map<Long, PlaybackProgressEntity>>,
    vm: MovieViewModel,
    contextMovieId: MutableState<Long?>,
    openMenu: (MovieEntity, Int) -> Unit,
    posterOf: (MovieEntity) -> String?,
    index: Int,
) {
    // A Paging placeholder (null) renders nothing for this slot until the page loads.
    val movie = movies[index] ?: return
    val progress = movieProgress.value[movie.id]
    // No progress record means not completed. isMovieCompleted is only asked about an existing
    // record.
    val completed = progress?.let { vm.isMovieCompleted(it) } ?: false
    StagePoster(
        title = movie.name,
        onPlay = { startMovie(movie) },
        cardWidth = posterW,
        posterHeight = posterW * 1.5f,
        modifier = Modifier
            .gridFocusTarget(
                itemId = movie.id,
                index = index,
                contextId = contextMovieId.value,
                contextFocus = contextFocus,
                selectedId = targetMovieId,
                selectedFocus = selFocus,
                firstItemFocus = firstItemFocus,
            )
            .onFocusChanged { focus ->
                if (focus.isFocused) onMovieFocus(movie)
            }
            .onPreviewKeyEvent(moviePreviewKeyHandler(openMenu, movie, index)),
        rating = movie.rating?.takeIf { it > 0 }?.let { vodRating(it) },
        onOpenMenu = { openMenu(movie, index) },
        true,
        // Watched fraction; null when the duration is unknown.
        progressFraction = progress?.let { p ->
            if (p.durationMs > 0) p.positionMs.toFloat() / p.durationMs else null
        },
        completed = completed,
    ) {
        // posterOf prefers the movie's own poster URL and falls back to a cached poster. If
        // neither exists, VodPosterArt gets null and the movies icon as fallback.
        VodPosterArt(poster = posterOf(movie), fallbackIcon = OwnTVIcon.MOVIES)
    }
}
/**
 * Key handler for grid cells in the split layout. Only key-up events are considered. Menu opens
 * the options for this movie and index and is consumed. Every other key returns false, so normal
 * focus movement and click handling still run.
 */
private fun moviePreviewKeyHandler(
    openMenu: (MovieEntity, Int) -> Unit,
    movie: MovieEntity,
    index: Int,
): (KeyEvent) -> Boolean = handler@{ event ->
    if (event.type != KeyEventType.KeyUp) return@handler false
    when (event.key) {
        Key.Menu -> {
            openMenu(movie, index)
            true
        }
        else -> false
    }
}
/**
 * A list row's keys, on key-down: Menu opens the options, Up and Down step the focus row by row,
 * Left goes back to the rail unless the section is locked to one category.
 */
private fun moviesKeyHandler(
    openMenu: (MovieEntity, Int) -> Unit,
    movie: MovieEntity,
    index: Int,
    locked: Boolean,
    @Suppress("UNUSED_PARAMETER") itemScope: LazyItemScope,
    stepper: VodStepper,
    railFocus: FocusRequester,
    movies: LazyPagingItems<MovieEntity>,
): (KeyEvent) -> Boolean = handler@{ event ->
    if (event.type != KeyEventType.KeyDown) return@handler false
    // Returning true consumes the key. Returning false lets Compose's default focus search handle
    // it.
    when (event.key) {
        Key.Menu -> {
            openMenu(movie, index)
            true
        }
        // Up at index 0 returns false, so the event is left to the default handling instead of
        // stepping to index -1. At index 5 it steps to 4 and consumes the key.
        Key.DirectionUp -> (index > 0).also { if (it) stepper.stepTo(index - 1) }
        // The limit is the current item count. With 50 items, Down on index 49 returns false. On
        // index 48 it steps to 49.
        Key.DirectionDown -> (index < movies.itemCount - 1).also { if (it) stepper.stepTo(index + 1) }
        // A locked section never gives focus back to the rail. Otherwise the rail's requester is
        // tried, and a throw (for example, a requester not attached to any node) counts as false,
        // so the key is not consumed.
        Key.DirectionLeft -> !locked && runCatching { railFocus.requestFocus() }.getOrDefault(false)
        else -> false
    }
}

/** From the tool row, Down moves the focus onto the current title. */
private fun focusNavigator(
    selFocus: FocusRequester,
    contextFocus: FocusRequester,
    firstItemFocus: FocusRequester,
): (KeyEvent) -> Boolean = { event ->
    event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown &&
        focusCurrentTitle(selFocus, contextFocus, firstItemFocus)
}

/**
 * The prompt is cleared first, so the popup disappears. The movie is then played from the stored
 * position, and the fullscreen callback runs last.
 */
private fun playFromResume(
    vm: MovieViewModel,
    movie: MovieEntity,
    pos: Long,
    goFullscreen: () -> Unit,
    resumePromptState: MutableState<Pair<MovieEntity, Long>?>,
) {
    setResumePrompt(resumePromptState, null)
    vm.play(movie, startMs = pos)
    goFullscreen()
}
/**
 * Same order as playFromResume, but always from 0 ms, whatever position was saved.
 */
private fun playFromStart(
    vm: MovieViewModel,
    movie: MovieEntity,
    goFullscreen: () -> Unit,
    resumePromptState: MutableState<Pair<MovieEntity, Long>?>,
) {
    setResumePrompt(resumePromptState, null)
    vm.play(movie, startMs = 0L)
    goFullscreen()
}
/**
 * Reads the derived flag, which is true only while the selected rail key is the Recent category.
 */
private fun isInHistory(inHistoryState: State<Boolean>): Boolean {
    return inHistoryState.value
}
/**
 * With a null trailer key nothing happens and the options popup stays open. Otherwise the popup
 * closes, and the title and key are stored. A non-null key composes the TrailerPlayer in
 * MoviesScreen.
 */
private fun trailerAction(trailerKey: String?, movie: MovieEntity, contextMovieState: MutableState<MovieEntity?>, trailerTitleState: MutableState<String?>, trailerVideoKeyState: MutableState<String?>) {
    trailerKey?.let { key ->
        setContextMovie(contextMovieState, null)
        setTrailerTitle(trailerTitleState, movie.name)
        setTrailerVideoKey(trailerVideoKeyState, key)
    }
}
/**
 * Closes the options popup before handing the movie to the external player through the view model.
 */
private fun playExternalAction(vm: MovieViewModel, movie: MovieEntity, contextMovieState: MutableState<MovieEntity?>) {
    setContextMovie(contextMovieState, null)
    vm.playExternal(movie)
}
/**
 * The popup closes either way. An existing download entry only shows a toast and never starts a
 * second download.
 */
private fun downloadAction(alreadyDownloaded: Boolean, toast: InAppToastState, alreadyDownloadedMessage: String, vm: MovieViewModel, movie: MovieEntity, contextMovieState: MutableState<MovieEntity?>) {
    setContextMovie(contextMovieState, null)
    if (alreadyDownloaded) toast.show(alreadyDownloadedMessage) else vm.download(movie)
}
/**
 * Removes the entry first, then closes the popup. The Recent list underneath refreshes from the
 * view model.
 */
private fun removeFromHistoryAction(vm: MovieViewModel, movie: MovieEntity, contextMovieState: MutableState<MovieEntity?>) {
    vm.removeFromHistory(movie.id)
    setContextMovie(contextMovieState, null)
}
/**
 * Enters move mode with the currently selected rail key. A non-null moveState then composes
 * MoveOrderOverlay in MoviesScreen.
 */
private fun enterMoveAction(vm: MovieViewModel, movie: MovieEntity, contextMovieState: MutableState<MovieEntity?>, selectedKeyState: State<LiveKey>) {
    setContextMovie(contextMovieState, null)
    vm.enterMoveMode(movie, readSelectedKey(selectedKeyState))
}
/**
 * Prepares the Move To popup. The origin key depends on the selected category: a Custom key stores
 * its id, Favorites stores the fixed "__fav__" key, and a Folder stores vm.folderKey of its id.
 * Any other key, such as Recent, stores null. The origin name is the rail label of the selected
 * key, or null when that key is not in the rail. Setting moveItem opens the popup.
 */
private fun moveOriginAction(vm: MovieViewModel, movie: MovieEntity, selectedKeyState: State<LiveKey>, moveOriginKeyState: MutableState<String?>, railItemsState: State<List<LiveRailItem>>, moveOriginNameState: MutableState<String?>, moveItemState: MutableState<MovieEntity?>, contextMovieState: MutableState<MovieEntity?>) {
    setMoveOriginKey(moveOriginKeyState, when (val s = readSelectedKey(selectedKeyState)) {
        is LiveKey.Custom -> s.id
        LiveKey.Favorites -> "__fav__"
        is LiveKey.Folder -> vm.folderKey(s.id)
        else -> null
    })
    setMoveOriginName(moveOriginNameState, readRailItems(railItemsState).firstOrNull { it.key == readSelectedKey(selectedKeyState) }?.label)
    setMoveItem(moveItemState, movie)
    setContextMovie(contextMovieState, null)
}
/**
 * Without cached metadata the action does nothing and the popup stays open. MoviesScreen only
 * offers the item when metadata exists.
 */
private fun detailsAction(cacheForM: MetadataCacheEntity?, movie: MovieEntity, contextMovieState: MutableState<MovieEntity?>, detailsMovieState: MutableState<MovieEntity?>) {
    if (cacheForM == null) return
    setContextMovie(contextMovieState, null)
    setDetailsMovie(detailsMovieState, movie)
}
/**
 * The toast is shown right away. The refetch itself runs in the view model, and new metadata
 * reaches the screen through selectedMovieMeta.
 */
private fun refetchTmdbAction(toast: InAppToastState, refetchingTmdbMessage: String, vm: MovieViewModel, movie: MovieEntity, contextMovieState: MutableState<MovieEntity?>) {
    setContextMovie(contextMovieState, null)
    toast.show(refetchingTmdbMessage)
    vm.refetchMovieMeta(movie)
}
/**
 * Closes the options popup and opens the name dialog by storing the movie in its cell.
 */
private fun setTmdbNameAction(movie: MovieEntity, contextMovieState: MutableState<MovieEntity?>, setTmdbNameMovieState: MutableState<MovieEntity?>) {
    setContextMovie(contextMovieState, null)
    setSetTmdbNameMovie(setTmdbNameMovieState, movie)
}
/**
 * An empty list hides the Move To item in the options popup.
 */
private fun moveTargets(moveTargetsState: State<List<MoveTarget>>): List<MoveTarget> {
    return moveTargetsState.value
}
/**
 * The popup always passes keepInOrigin = false. Closing the popup afterwards by clearing moveItem
 * is what removes it from the screen.
 */
private fun moveToTargetAction(vm: MovieViewModel, movie: MovieEntity, originKey: String?, moveItemState: MutableState<MovieEntity?>, targetId: String, keepInOrigin: Boolean) {
    vm.moveToCategory(CustomizeKeys.movie(movie), movie.id, originKey, targetId, keepInOrigin)
    setMoveItem(moveItemState, null)
}
private fun tmdbNamePrefill(prefillState: MutableState<MovieViewModel.TmdbNamePrefill?>): MovieViewModel.TmdbNamePrefill? {
    return prefillState.value
}
private fun setTmdbNamePrefill(prefillState: MutableState<MovieViewModel.TmdbNamePrefill?>, prefill: MovieViewModel.TmdbNamePrefill?) {
    prefillState.value = prefill
}
/**
 * The dialog closes first, then the view model stores the new title and year, then the toast
 * confirms the new search.
 */
private fun applyTmdbNameAction(vm: MovieViewModel, movie: MovieEntity, toast: InAppToastState, researchingTmdbMessage: String, setTmdbNameMovieState: MutableState<MovieEntity?>, title: String, year: Int?) {
    setSetTmdbNameMovie(setTmdbNameMovieState, null)
    vm.setMovieTmdbName(movie, title, year)
    toast.show(researchingTmdbMessage)
}
/**
 * Same order as applyTmdbNameAction, but it clears the stored name.
 */
private fun clearTmdbNameAction(vm: MovieViewModel, movie: MovieEntity, toast: InAppToastState, researchingTmdbMessage: String, setTmdbNameMovieState: MutableState<MovieEntity?>) {
    setSetTmdbNameMovie(setTmdbNameMovieState, null)
    vm.clearMovieTmdbName(movie)
    toast.show(researchingTmdbMessage)
}
private fun restorePlan(restorePlanState: State<CategoryRestorePlan?>): CategoryRestorePlan? {
    return restorePlanState.value
}
/**
 * The caller writes contextCategoryKey before this runs. When the rail list changes,
 * LaunchedEffect(items) in MoviesScreen uses that key to put focus back.
 */
private fun hideCategoryAction(vm: MovieViewModel, item: LiveRailItem, contextCategoryState: MutableState<LiveRailItem?>) {
    vm.hideCategory(item.key)
    setContextCategory(contextCategoryState, null)
}
/**
 * Does not close the category menu itself. The onMove caller clears contextCategory before calling
 * this.
 */
private fun enterCategoryMoveAction(vm: MovieViewModel, item: LiveRailItem) {
    vm.enterCategoryMoveMode(item.key)
}
/**
 * Restores the category in the view model and then closes the category menu.
 */
private fun restoreCategoryAction(vm: MovieViewModel, item: LiveRailItem, contextCategoryState: MutableState<LiveRailItem?>) {
    vm.restoreCategory(item.key)
    setContextCategory(contextCategoryState, null)
}

// Accessors for the movies screen's observed state and mutable state cells, a few
// small actions, and a scroll helper that moves either the list or the grid to an index.
private fun readRailItems(@Suppress("UNUSED_PARAMETER") state: State<List<LiveRailItem>>) = state.value

private fun readSelectedKey(@Suppress("UNUSED_PARAMETER") state: State<LiveKey>) = state.value

private fun readCount(@Suppress("UNUSED_PARAMETER") state: State<Int>) = state.value

private fun readFavoriteIds(@Suppress("UNUSED_PARAMETER") state: State<Set<Long>>) = state.value

private fun readSearchQuery(@Suppress("UNUSED_PARAMETER") state: State<String>) = state.value

private fun readSortMode(
    @Suppress("UNUSED_PARAMETER") state: State<SettingsRepository.SortMode>,
) = state.value

private fun readStoredViewMode(
    @Suppress("UNUSED_PARAMETER") state: State<SettingsRepository.VodViewMode>,
) = state.value

private fun readSelectedMovie(@Suppress("UNUSED_PARAMETER") state: State<MovieEntity?>) = state.value

private fun readSelectedMovieMeta(@Suppress("UNUSED_PARAMETER") state: State<MovieViewModel.MovieMeta?>) = state.value

private fun readMetadataMode(
    @Suppress("UNUSED_PARAMETER") state: State<MetadataMode>,
) = state.value

private fun readMoveState(@Suppress("UNUSED_PARAMETER") state: State<MovieViewModel.MovieMoveState?>) = state.value

private fun readCategoryMoveState(@Suppress("UNUSED_PARAMETER") state: State<CategoryMove?>) = state.value

private fun readContextMovie(@Suppress("UNUSED_PARAMETER") state: MutableState<MovieEntity?>) = state.value

/**
 * Writing null closes the options popup, because MoviesScreen composes it only while this cell
 * holds a movie.
 */
private fun setContextMovie(@Suppress("UNUSED_PARAMETER") state: MutableState<MovieEntity?>, v: MovieEntity?) {
    state.value = v
}

private fun readContextCategory(@Suppress("UNUSED_PARAMETER") state: MutableState<LiveRailItem?>) = state.value

/**
 * Writing null closes the category context menu. A non-null item opens it.
 */
private fun setContextCategory(@Suppress("UNUSED_PARAMETER") state: MutableState<LiveRailItem?>, v: LiveRailItem?) {
    state.value = v
}

private fun readContextCategoryKey(@Suppress("UNUSED_PARAMETER") state: MutableState<LiveKey?>) = state.value

/**
 * The key is kept after the menu closes, so focus can return to the category's row once the rail
 * changes.
 */
private fun writeContextCategoryKey(@Suppress("UNUSED_PARAMETER") state: MutableState<LiveKey?>, v: LiveKey?) {
    state.value = v
}

private fun readRailFocusRow(@Suppress("UNUSED_PARAMETER") state: MutableState<Int?>) = state.value

/**
 * LiveCategories receives this row and clears it through its callback, so each value is used only
 * once.
 */
private fun writeRailFocusRow(@Suppress("UNUSED_PARAMETER") state: MutableState<Int?>, v: Int?) {
    state.value = v
}

private fun readMoveItem(@Suppress("UNUSED_PARAMETER") state: MutableState<MovieEntity?>) = state.value

/**
 * A non-null movie opens the Move To popup. Null closes it.
 */
private fun setMoveItem(@Suppress("UNUSED_PARAMETER") state: MutableState<MovieEntity?>, v: MovieEntity?) {
    state.value = v
}

private fun readMoveOriginKey(@Suppress("UNUSED_PARAMETER") state: MutableState<String?>) = state.value

private fun setMoveOriginKey(@Suppress("UNUSED_PARAMETER") state: MutableState<String?>, v: String?) {
    state.value = v
}

private fun readMoveOriginName(@Suppress("UNUSED_PARAMETER") state: MutableState<String?>) = state.value

private fun setMoveOriginName(@Suppress("UNUSED_PARAMETER") state: MutableState<String?>, v: String?) {
    state.value = v
}

private fun readCreatingCategory(@Suppress("UNUSED_PARAMETER") state: MutableState<Boolean>) = state.value

private fun writeCreatingCategory(@Suppress("UNUSED_PARAMETER") state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readDetailsMovie(@Suppress("UNUSED_PARAMETER") state: MutableState<MovieEntity?>) = state.value

/**
 * A non-null movie composes the details popup with MediaDetailsScreen.
 */
private fun setDetailsMovie(@Suppress("UNUSED_PARAMETER") state: MutableState<MovieEntity?>, v: MovieEntity?) {
    state.value = v
}

private fun readSetTmdbNameMovie(@Suppress("UNUSED_PARAMETER") state: MutableState<MovieEntity?>) = state.value

/**
 * A non-null movie composes the name dialog. Each action in it writes null to close it.
 */
private fun setSetTmdbNameMovie(@Suppress("UNUSED_PARAMETER") state: MutableState<MovieEntity?>, v: MovieEntity?) {
    state.value = v
}

private fun readTrailerVideoKey(@Suppress("UNUSED_PARAMETER") state: MutableState<String?>) = state.value

/**
 * A non-null key composes TrailerPlayer. Its close callback writes null here.
 */
private fun setTrailerVideoKey(@Suppress("UNUSED_PARAMETER") state: MutableState<String?>, v: String?) {
    state.value = v
}

private fun readTrailerTitle(@Suppress("UNUSED_PARAMETER") state: MutableState<String?>) = state.value

private fun setTrailerTitle(@Suppress("UNUSED_PARAMETER") state: MutableState<String?>, v: String?) {
    state.value = v
}

private fun readContextMovieSubs(@Suppress("UNUSED_PARAMETER") state: MutableState<List<LinkedSubtitle>>) = state.value

private fun writeContextMovieSubs(@Suppress("UNUSED_PARAMETER") state: MutableState<List<LinkedSubtitle>>, v: List<LinkedSubtitle>) {
    state.value = v
}

private fun readShowDeleteSubs(@Suppress("UNUSED_PARAMETER") state: MutableState<Boolean>) = state.value

private fun writeShowDeleteSubs(@Suppress("UNUSED_PARAMETER") state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readContextMovieId(@Suppress("UNUSED_PARAMETER") state: MutableState<Long?>) = state.value

/**
 * Unlike contextMovie, this id is not cleared when the popup closes. The moving effect and
 * gridFocusTarget use it to find the title the menu was opened on.
 */
private fun writeContextMovieId(@Suppress("UNUSED_PARAMETER") state: MutableState<Long?>, v: Long?) {
    state.value = v
}

private fun readContextMovieIndex(@Suppress("UNUSED_PARAMETER") state: MutableState<Int>) = state.value

private fun writeContextMovieIndex(@Suppress("UNUSED_PARAMETER") state: MutableState<Int>, v: Int) {
    state.value = v
}

private fun readSelectedProgress(
    @Suppress("UNUSED_PARAMETER") state: State<PlaybackProgressEntity?>,
) = state.value

private fun readMovieProgress(
    @Suppress("UNUSED_PARAMETER") state: State<Map<Long, PlaybackProgressEntity>>,
) = state.value

private fun readDownloadStates(
    @Suppress("UNUSED_PARAMETER") state: State<Map<Long, DownloadEntity>>,
) = state.value

private fun readResumeMode(
    @Suppress("UNUSED_PARAMETER") state: State<SettingsRepository.ResumeMode>,
) = state.value

private fun readExternalPlayerOn(
    @Suppress("UNUSED_PARAMETER") state: State<Boolean>,
) = state.value

// Goes fullscreen only when playback stays in the built-in player.
private fun goFullscreen(onFullscreen: () -> Unit, externalPlayerOn: State<Boolean>) {
    // When the external player is on, no fullscreen switch happens, because playback leaves the
    // built-in player.
    if (!readExternalPlayerOn(externalPlayerOn)) {
        onFullscreen()
    }
}

private fun readResumePrompt(
    @Suppress("UNUSED_PARAMETER") state: MutableState<Pair<MovieEntity, Long>?>,
) = state.value

private fun setResumePrompt(
    @Suppress("UNUSED_PARAMETER") state: MutableState<Pair<MovieEntity, Long>?>,
    v: Pair<MovieEntity, Long>?,
) {
    // Null hides the resume popup. A movie with a position shows it.
    state.value = v
}

/**
 * Runs runStartMovie in the screen's coroutine scope so the click handler returns at once. The
 * scope is cancelled when MoviesScreen leaves the composition.
 */
private fun startMovie(
    scope: CoroutineScope,
    vm: MovieViewModel,
    goFullscreen: () -> Unit,
    resumeMode: State<SettingsRepository.ResumeMode>,
    resumePrompt: MutableState<Pair<MovieEntity, Long>?>,
    m: MovieEntity,
) {
    scope.launch {
        runStartMovie(vm, m, goFullscreen, resumeMode, resumePrompt)
    }
}

/**
 * Starts [m] per the resume mode: a part-way movie resumes (ALWAYS), starts over (NEVER) or asks
 * through the resume prompt (ASK); a movie with no resume point starts from the beginning.
 */
private suspend fun runStartMovie(
    vm: MovieViewModel,
    m: MovieEntity,
    goFullscreen: () -> Unit,
    resumeMode: State<SettingsRepository.ResumeMode>,
    resumePrompt: MutableState<Pair<MovieEntity, Long>?>,
) {
    // A null resumeAt means the movie has no resume point, and every mode then starts from 0.
    val resumeAt = vm.resumePositionOf(m)
    when {
        // Only ASK together with an existing resume point shows the prompt. Nothing plays until
        // one of its two items is chosen.
        resumeAt != null && readResumeMode(resumeMode) == SettingsRepository.ResumeMode.ASK ->
            setResumePrompt(resumePrompt, m to resumeAt)
        else -> {
            // ALWAYS resumes. For example, a resume point of 600,000 ms starts at 600,000. NEVER
            // starts at 0. ASK reaches this branch only without a resume point, where resumeAt is
            // null, so it also starts at 0.
            val start = if (readResumeMode(resumeMode) == SettingsRepository.ResumeMode.ALWAYS) resumeAt ?: 0L else 0L
            vm.play(m, startMs = start)
            goFullscreen()
        }
    }
}

private fun readVodLayout(
    @Suppress("UNUSED_PARAMETER") state: State<SettingsRepository.VodLayout?>,
) = state.value

private fun readCinematicDetailsPct(
    @Suppress("UNUSED_PARAMETER") state: State<Int>,
) = state.value

private fun readChNavEnabled(
    @Suppress("UNUSED_PARAMETER") state: State<Boolean>,
) = state.value

private fun readChNavUpSkip(@Suppress("UNUSED_PARAMETER") state: State<Int>) = state.value

private fun readChNavDownSkip(@Suppress("UNUSED_PARAMETER") state: State<Int>) = state.value

private fun readRememberMovies(
    @Suppress("UNUSED_PARAMETER") state: State<Boolean>,
) = state.value

// Scroll failures are swallowed; the screen simply stays where it was.
private suspend fun scrollToIndex(
    usesList: Boolean,
    effectiveListState: LazyListState,
    effectiveGridState: LazyGridState,
    index: Int,
) {
    // Only the state of the pane currently shown is scrolled. Any exception from the scroll is
    // dropped, so the caller goes on to its focus step anyway.
    runCatching {
        if (usesList) {
            effectiveListState.scrollToItem(index)
        } else {
            effectiveGridState.scrollToItem(index)
        }
    }
}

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
    // With per-category memory on, the id last focused in the selected category wins. The current
    // selection is the fallback. For example, if the category last held focus on id 42, the target
    // is 42 even if a different movie is selected.
    val targetId = if (readRememberMovies(rememberMovies)) {
        perCategoryMovieIds[readSelectedKey(selectedKey)] ?: readSelectedMovie(selectedMovie)?.id
    } else {
        readSelectedMovie(selectedMovie)?.id
    }
    // Everything below runs after the current click or key handler returns, so the paging list and
    // the scroll state reflect the latest composition.
    scope.launch {
        // With no titles loaded, focus the rail's search field instead.
        if (movies.itemCount <= 0) {
            runCatching { listSearchFocus.requestFocus() }
            return@launch
        }
        // The search covers only loaded items. An id that is null or not yet loaded falls back to
        // index 0, the top of the list.
        val targetIdx = targetId
            ?.let { id -> movies.itemSnapshotList.items.indexOfFirst { it.id == id } }
            ?.takeIf { it >= 0 } ?: 0
        // Scrolls the visible pane, list or grid according to usesList, so the target item is
        // composed before focus is requested.
        scrollToIndex(usesList, effectiveListState, effectiveGridState, targetIdx)
        // Waits one frame so items at the new scroll position exist before any requester is used.
        withFrameNanos {}
        // Retry focus once per frame for 40 frames, unless the grid pane already holds focus.
        repeat(40) {
            // gridPaneFocused turns true through the pane's onFocusChanged once any title holds
            // focus, and that ends the attempts. Without a target id, focusCurrentTitle is skipped
            // and the first item is asked directly.
            if (!gridPaneFocusedOf(gridPaneFocused) &&
                (targetId == null || !focusCurrentTitle(selFocus, contextFocus, firstItemFocus))
            ) {
                // Fallback for when none of the title requesters takes focus, for example while
                // the target is still off screen or not yet composed.
                runCatching { firstItemFocus.requestFocus() }
            }
            // One frame between attempts gives paging and layout time to settle. At most 40 frames
            // are tried in total.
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
    // The view model is told about every focused movie. This is the path through which
    // selectedMovie and the details update.
    vm.onMovieFocused(m)
    // With memory on, the id is stored under the selected category. focusTitles reads it back when
    // that category is focused again.
    if (readRememberMovies(rememberMovies)) perCategoryMovieIds[readSelectedKey(selectedKey)] = m.id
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
    // Looks for the selection among loaded items. A null selection skips the search and gives -1.
    val sel = readSelectedMovie(selectedMovie)
    var idx = if (sel == null) -1 else movies.itemSnapshotList.items.indexOfFirst { it.id == sel.id }
    // For example, a selection at loaded index 12 returns 12. A selection that is not loaded falls
    // through.
    if (idx >= 0) return idx
    // The first visible index of whichever pane is shown, so closing the sheet leaves the view
    // where it was.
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
    // Runs in scope so the Back handler that calls this returns immediately.
    scope.launch {
        // Scrolls before requesting focus, so the requested title is composed.
        scrollToIndex(usesList, effectiveListState, effectiveGridState, idx)
        // One frame for the newly visible items to compose.
        withFrameNanos {}
        // The bounds check avoids peeking outside the list. peek reads the item without triggering
        // a page load and gives null for a placeholder.
        if (idx in 0 until movies.itemCount) {
            movies.peek(idx)?.let(onMovieFocus)
        }
        // Tries the selected title's requester first. If it throws or is refused, the first item
        // is asked instead.
        if (!runCatching { selFocus.requestFocus() }.getOrDefault(false)) {
            runCatching { firstItemFocus.requestFocus() }
        }
    }
}

private fun searchEditingOf(searchEditing: MutableState<Boolean>) = searchEditing.value
private fun setSearchEditing(searchEditing: MutableState<Boolean>, v: Boolean) { searchEditing.value = v }

/**
 * Lays out the screen inside the constraints box. screenW is the box's maxWidth, and every fx
 * value scales from it. With cinematic on, it draws the backdrop, header, hero, tool row and
 * poster grid. Otherwise it draws the header, category rail, list or grid pane and details card
 * side by side. In both layouts it adds the category sheet on top while categoriesOpen is true.
 * Every state and requester comes from MoviesScreen, so focus effects there and item handlers here
 * act on the same objects.
 */
@Composable
private fun BoxWithConstraintsScope.MoviesScreenBoxContent(
    cinematic: Boolean,
    panelShares: PanelShares?,
    lockedKey: LiveKey?,
    headerLabel: String,
    vm: MovieViewModel,
    categoriesModifier: Modifier,
    categoryEntries: List<CategoryEntry>,
    selectedIndex: Int,
    groupsHeading: String,
    catListState: LazyListState,
    onCategorySelect: (Category) -> Unit,
    onCategoryLongSelect: (Category) -> Unit,
    rememberMovies: State<Boolean>,
    selectedKey: State<LiveKey>,
    selectedMovie: State<MovieEntity?>,
    scope: CoroutineScope,
    movies: LazyPagingItems<MovieEntity>,
    usesList: Boolean,
    effectiveListState: LazyListState,
    effectiveGridState: LazyGridState,
    railFocus: FocusRequester,
    paneModifier: Modifier,
    titleInfo: VodTitleInfo?,
    playHint: Pair<String, String>,
    optionsHint: Pair<String, String>,
    cinematicDetailsPct: State<Int>,
    categoriesOpen: MutableState<Boolean>,
    count: State<Int>,
    emptyText: String,
    selFocus: FocusRequester,
    contextFocus: FocusRequester,
    firstItemFocus: FocusRequester,
    listSearchFocus: FocusRequester,
    searchLeft: Modifier,
    sortFocus: FocusRequester,
    searchQuery: State<String>,
    searchEditing: MutableState<Boolean>,
    sortMode: State<SettingsRepository.SortMode>,
    sortOpen: MutableState<Boolean>,
    movieProgress: State<Map<Long, PlaybackProgressEntity>>,
    targetMovieId: Long?,
    onMovieFocus: (MovieEntity) -> Unit,
    startMovie: (MovieEntity) -> Unit,
    posterOf: (MovieEntity) -> String?,
    contextMovieId: MutableState<Long?>,
    openMenu: (MovieEntity, Int) -> Unit,
    railFocusRow: MutableState<Int?>,
    perCategoryMovieIds: SnapshotStateMap<LiveKey, Long>,
    gridPaneFocused: MutableState<Boolean>,
    catFocusIndex: MutableState<Int?>,
    viewMode: SettingsRepository.VodViewMode,
    playlistMarks: State<Map<Long, PlaylistMark>>,
    stepper: VodStepper,
    cinematicSheetPct: State<Int>,
) {
    // For example, with screenW at 960 dp, fx(screenW, 84) is 960 × 84 / 1920 = 42 dp.
    val screenW = maxWidth
    // Cinematic and split layouts share none of their composables except the category sheet below.
    if (cinematic) {
        // With persisted panel shares the hero takes the details share of the height.
        val heroHeight = if (panelShares != null) {
            // For example, with maxHeight 540 dp and a details share of 40, the hero is 216 dp
            // tall.
            maxHeight * (cinematicDetailsPct.value / 100f)
        } else {
            // Without saved panel shares the hero keeps the fixed design height.
            464.mpx
        }
        // The tool row and grid start below the header offset of 122 plus the hero height, so a
        // taller hero pushes the grid down.
        val toolTop = 122.mpx + heroHeight
        // Only the stage is dimmed. The sheet itself is composed later, outside this Box, at full
        // opacity.
        Box(
            Modifier
                .fillMaxSize()
                .then(
                    // Dim the stage while the category sheet is open.
                    if (categoriesOpen.value) Modifier.graphicsLayer { alpha = 0.36f } else Modifier,
                ),
        ) {
            // The backdrop follows the focused title's info. With no title, it gets a null URL.
            VodCinematicBackdrop(
                titleInfo?.backdropUrl,
                false,
                Modifier.align(Alignment.TopEnd),
            )
            // The count comes from vm.count, which may differ from the number of items loaded so
            // far.
            VodHeader(
                stringResource(R.string.common_nav_movies),
                headerLabel,
                vodCount(false, count.value),
                true,
                Modifier.padding(start = fx(screenW, 84), top = 52.mpx).width(fx(screenW, 900)),
            )
            // The hero appears only once some movie's info exists, either from metadata or from
            // the selected movie alone.
            if (titleInfo != null) {
                VodHero(
                    titleInfo,
                    Modifier.padding(start = fx(screenW, 84), top = 122.mpx)
                        .width(fx(screenW, 1000))
                        .height(heroHeight),
                )
            }
            // paneModifier reports whether anything in this column holds focus. focusTitles stops
            // retrying on that flag.
            Column(
                Modifier
                    .padding(top = toolTop)
                    .fillMaxSize()
                    .then(paneModifier),
            ) {
                // Down anywhere in the tool row is caught here and moves focus onto the current
                // title. The handler is remembered once per composition, with the requesters
                // captured at that time.
                Row(
                    Modifier
                        .padding(start = fx(screenW, 68), end = fx(screenW, 64))
                        .fillMaxWidth()
                        .onPreviewKeyEvent(remember { focusNavigator(selFocus, contextFocus, firstItemFocus) })
                        .focusGroup(),
                    horizontalArrangement = Arrangement.spacedBy(10.mpx),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Every change is sent straight to vm.onSearchChanged. Editing state is kept
                    // in searchEditing, which MoviesScreen owns.
                    StageSearchField(
                        searchQuery.value,
                        vm::onSearchChanged,
                        stringResource(R.string.content_search_in, headerLabel),
                        Modifier.width(440.mpx)
                            .focusRequester(listSearchFocus)
                            .then(searchLeft),
                        onEditingChange = { searchEditing.value = it },
                    )
                    // The click only opens the sort popup in MoviesScreen. The choice made there
                    // is saved through settings.
                    VodSortTool(
                        sortMode.value,
                        Modifier.focusRequester(sortFocus),
                        onClick = { sortOpen.value = true },
                    )
                    // The same action as Left on a first-column poster: it opens the category
                    // sheet.
                    StageTool(
                        stringResource(R.string.content_category_browser_title),
                        { categoriesOpen.value = true },
                        icon = OwnTVIcon.LIST,
                    )
                    Spacer(Modifier.weight(1f))
                    StageKeyHints(
                        listOf(
                            playHint,
                            optionsHint,
                            "\u25c0" to stringResource(R.string.content_category_browser_title),
                        ),
                    )
                }
                // With no loaded items, the empty text replaces the grid. Paging's itemCount is
                // also 0 before the first load.
                if (movies.itemCount == 0) {
                    Text(
                        emptyText,
                        Modifier.padding(start = fx(screenW, 84), top = 60.mpx),
                        color = StageColors.Muted,
                        style = stageText(20, 500),
                    )
                } else {
                    // gap becomes the grid's bottom padding. For the columns below, 222 is the 196
                    // card width plus the 26 spacing, and adding one spacing to the free width
                    // accounts for n cards needing only n−1 gaps. The result is at least 1 even on
                    // a very narrow screen.
                    val gap = 24.mpx
                    // As many 222-wide cards as fit between the side margins.
                    val columns = ((screenW - fx(screenW, 84) - fx(screenW, 64) + 26.mpx) / 222.mpx)
                        .toInt()
                        .coerceAtLeast(1)
                    Spacer(Modifier.height(14.mpx))
                    // edgeScrollSpec controls how the grid scrolls a focused poster into view.
                    CompositionLocalProvider(LocalBringIntoViewSpec provides edgeScrollSpec) {
                        CinematicMovieGrid(
                            columns,
                            gap,
                            effectiveGridState,
                            movies,
                            movieProgress,
                            vm,
                            targetMovieId,
                            onMovieFocus,
                            startMovie,
                            posterOf,
                            screenW,
                            contextFocus,
                            selFocus,
                            firstItemFocus,
                            contextMovieId,
                            openMenu,
                            categoriesOpen,
                        )
                    }
                }
            }
        }
    } else {
        // A locked key hides the rail and the header, and the pane and card use the full width
        // from 0.
        val locked = lockedKey != null
        val margin = if (locked) 0.dp else fx(screenW, 64)
        val rightEdge = if (locked) screenW else fx(screenW, 1880)
        val gapCol = if (locked) 0.dp else fx(screenW, 26)
        val gapCard = fx(screenW, 30)
        // The details card is hidden only when saved shares give the preview a share of 0. Without
        // saved shares it is shown.
        val cardShown = !(panelShares != null && panelShares.preview == 0)
        // computePanelWidths splits the width between margin and right edge, less the gaps in use.
        // The card's gap counts only when the card is shown.
        val p = if (panelShares != null) {
            computePanelWidths(
                panelShares,
                rightEdge - margin,
                gapCol + (if (cardShown) gapCard else 0.dp),
            )
        } else {
            null
        }
        // The rail has no width when locked. Otherwise it uses the computed share, or 350 design
        // pixels without shares.
        val colW = if (locked) 0.dp else p?.category ?: fx(screenW, 350)
        val cardW = if (!cardShown) 0.dp else p?.preview ?: fx(screenW, 550)
        // At screenW 1920 dp, where fx returns its input, the defaults give margin 64 + rail 350 +
        // gap 26, so the list starts at x = 440.
        val listX = margin + colW + gapCol
        // Same example: 1880 − 550 card − 30 gap − 440 = 860 dp for the list. Without the card, it
        // is 1880 − 440 = 1440.
        val listW = if (cardShown) rightEdge - cardW - gapCard - listX else rightEdge - listX
        // The top offset leaves room for the header, which is not drawn when locked.
        val top = (if (locked) 0 else 128).mpx

        // The rail and header exist only when no category is locked.
        if (!locked) {
            VodHeader(
                stringResource(R.string.common_nav_movies),
                headerLabel,
                vodCount(false, count.value),
                false,
                Modifier.padding(start = fx(screenW, 84), top = 52.mpx).width(fx(screenW, 860)),
            )
            // The rail's filter text is collected here, so typing in the rail recomposes only this
            // screen's rail.
            val categoryQuery = vm.categoryQuery.collectAsStateWithLifecycle().value
            // The positional arguments follow LiveCategories' parameter order. The lambda after
            // the long-select callback is what focusTitles runs through, moving focus from the
            // rail into the titles.
            LiveCategories(
                categoryEntries,
                selectedIndex,
                groupsHeading,
                false,
                catListState,
                onCategorySelect,
                onCategoryLongSelect,
                {
                    // It is given both pane states and usesList, so it scrolls whichever pane is
                    // shown before focusing.
                    focusTitles(
                        perCategoryMovieIds, scope, rememberMovies, selectedKey, selectedMovie, movies,
                        usesList, effectiveListState, effectiveGridState, gridPaneFocused, selFocus,
                        contextFocus, firstItemFocus, listSearchFocus,
                    )
                },
                categoriesModifier
                    .padding(start = margin, top = top, bottom = 24.mpx)
                    .width(colW)
                    .fillMaxHeight(),
                railFocus,
                railFocusRow.value,
                { railFocusRow.value = null },
                { catFocusIndex.value = it },
                query = categoryQuery,
                onQueryChange = vm::setCategoryQuery,
            )
        }

        // The pane starts at listX and is listW wide. The search row, the optional spacer and the
        // list or grid share this column.
        Column(
            Modifier
                .padding(start = listX, top = top)
                .width(listW)
                .fillMaxHeight()
                .then(paneModifier),
        ) {
            // focusGroup keeps horizontal focus moves inside the tool row before leaving it.
            Row(
                Modifier
                    .fillMaxWidth()
                    .focusGroup(),
                horizontalArrangement = Arrangement.spacedBy(10.mpx),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the search field take whatever width the sort and view tools
                // leave.
                StageSearchField(
                    searchQuery.value,
                    vm::onSearchChanged,
                    stringResource(R.string.content_search_in, headerLabel),
                    Modifier.weight(1f)
                        .focusRequester(listSearchFocus)
                        .then(searchLeft),
                    onEditingChange = { searchEditing.value = it },
                )
                // Positional arguments: no text label, the open action, the focus requester, the
                // sort icon, the current sort label and a chevron.
                StageTool(
                    null,
                    { sortOpen.value = true },
                    Modifier.focusRequester(sortFocus),
                    OwnTVIcon.SORT,
                    vodSortLabel(sortMode.value),
                    OwnTVIcon.CHEVRON_DOWN,
                )
                // The index order here (grid first, list second) must match the selected index and
                // the icon list.
                val modes = listOf(
                    stringResource(R.string.settings_view_grid),
                    stringResource(R.string.settings_view_list),
                )
                // LIST maps to 1 and every other mode to 0.
                val selected = if (viewMode == SettingsRepository.VodViewMode.LIST) 1 else 0
                val modeIcons = listOf(OwnTVIcon.GRID, OwnTVIcon.LIST)
                // Toggles only when the chosen segment differs from the current mode. Selecting
                // the active segment does nothing.
                StageSegmented(
                    modes = modes,
                    selected = selected,
                    onSelect = {
                        if ((it == 1) != (viewMode == SettingsRepository.VodViewMode.LIST)) vm.toggleViewMode()
                    },
                    icons = modeIcons,
                )
            }

            // Lets the content bleed past the pane edges by `bleed` on both sides.
            val bleed = 24.mpx
            // Makes the content wider than the pane without moving the pane. With extra = 24 px,
            // the child is measured 48 px wider, the node still reports the pane's size, and the
            // child is placed at −24, so 24 px spill past each edge.
            val widened = Modifier.layout { measurable, constraints ->
                val extra = bleed.roundToPx()
                val placeable = measurable.measure(
                    constraints.copy(
                        minWidth = constraints.minWidth + extra * 2,
                        maxWidth = constraints.maxWidth + extra * 2,
                    ),
                )
                // Reports the incoming maximum size, so siblings and parent see the pane's size,
                // not the widened one.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    // Same shift as moviesScreenPlace, written inline.
                    placeable.place(-extra, 0)
                }
            }
            // The empty text is centred in the remaining space. No list or grid is composed, so no
            // item requesters are attached.
            if (movies.itemCount == 0) {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        emptyText,
                        color = StageColors.Muted,
                        style = stageText(20, 500),
                    )
                }
            } else if (viewMode == SettingsRepository.VodViewMode.LIST) {
                // The spacer separates the tool row from the first row. The list pads its sides by
                // bleed to match the widened modifier.
                Spacer(Modifier.height(20.mpx))
                // The same edge scroll behaviour as the cinematic grid applies to the list.
                CompositionLocalProvider(LocalBringIntoViewSpec provides edgeScrollSpec) {
                    // Named arguments. locked is passed so Left on a row does not go to the hidden
                    // rail.
                    MovieListRows(
                        glowRoom = bleed,
                        glowWide = widened,
                        listState = effectiveListState,
                        movies = movies,
                        movieProgress = movieProgress,
                        vm = vm,
                        posterOf = posterOf,
                        playlistMarks = playlistMarks,
                        startMovie = startMovie,
                        targetMovieId = targetMovieId,
                        stepper = stepper,
                        onMovieFocus = onMovieFocus,
                        locked = locked,
                        contextFocus = contextFocus,
                        selFocus = selFocus,
                        firstItemFocus = firstItemFocus,
                        openMenu = openMenu,
                        contextMovieIdState = contextMovieId,
                        railFocus = railFocus,
                    )
                }
            } else {
                // As many 176-wide cards as fit, then share the width evenly.
                val columns = ((listW + 20.mpx) / 176.mpx).toInt().coerceAtLeast(1)
                // Shares the width after the n−1 gaps of 20. For example, listW 860 with units
                // matching the literals gives (880 / 176) = 5 columns, and cardWidth (860 − 80) /
                // 5 = 156.
                val cardWidth = (listW - 20.mpx * (columns - 1)) / columns
                Spacer(Modifier.height(20.mpx))
                CompositionLocalProvider(LocalBringIntoViewSpec provides edgeScrollSpec) {
                    // posterW is the evenly shared width from above, and moviesGridItem derives
                    // the poster height as 1.5 times it.
                    MovieGrid(
                        columns = columns,
                        glowRoom = bleed,
                        glowWide = widened,
                        gridState = effectiveGridState,
                        movies = movies,
                        movieProgress = movieProgress,
                        vm = vm,
                        posterW = cardWidth,
                        targetMovieId = targetMovieId,
                        onMovieFocus = onMovieFocus,
                        startMovie = startMovie,
                        posterOf = posterOf,
                        contextFocus = contextFocus,
                        selFocus = selFocus,
                        firstItemFocus = firstItemFocus,
                        contextMovieIdState = contextMovieId,
                        openMenu = openMenu,
                    )
                }
            }
        }

        // The card shows titleInfo, which may be null, with the same two key hints as the tool
        // row. Its left edge is rightEdge − cardW, so it sits flush with the right edge.
        if (cardShown) {
            VodDetailsCard(
                titleInfo,
                listOf(playHint, optionsHint),
                false,
                Modifier
                    .padding(
                        start = rightEdge - cardW,
                        top = (if (locked) 0 else 118).mpx,
                        bottom = (if (locked) 0 else 32).mpx,
                    )
                    .width(cardW)
                    .fillMaxHeight(),
            )
        }
    }

    // The sheet is composed in both layouts whenever categoriesOpen is true, on top of everything
    // else in the box.
    if (categoriesOpen.value) {
        // Back closes the sheet and puts focus back on the selected title.
        BackHandler {
            // Back closes the sheet first. The focus step below then runs in a coroutine.
            categoriesOpen.value = false
            // The index is worked out now, before launching: the selected movie's loaded index, or
            // otherwise the first visible one.
            launchFocusPane(
                scope, movies, onMovieFocus, usesList, effectiveListState, effectiveGridState, selFocus, firstItemFocus,
                resolveScrollIndex(selectedMovie, movies, usesList, effectiveListState, effectiveGridState),
            )
        }
        // The sheet's filter text is collected from the same flow as the rail's. Both show one
        // shared query.
        val categoryQuery = vm.categoryQuery.collectAsStateWithLifecycle().value
        // The fourth argument is true here and false for the rail. That is the only flag that
        // tells LiveCategories which form to draw.
        LiveCategories(
            categoryEntries,
            selectedIndex,
            groupsHeading,
            true,
            catListState,
            onCategorySelect,
            onCategoryLongSelect,
            {
                // Leaving the sheet toward the titles closes it before focusTitles scrolls and
                // moves focus.
                categoriesOpen.value = false
                focusTitles(
                    perCategoryMovieIds, scope, rememberMovies, selectedKey, selectedMovie, movies,
                    usesList, effectiveListState, effectiveGridState, gridPaneFocused, selFocus,
                    contextFocus, firstItemFocus, listSearchFocus,
                )
            },
            categoriesModifier
                .padding(start = fx(screenW, 24), top = 24.mpx, bottom = 24.mpx)
                .width(
                    if (panelShares != null && cinematic) {
                        // For example, with a sheet share of 24 on a 960 dp screen, the sheet is
                        // 230.4 dp wide. Without saved shares, or outside cinematic, it is
                        // fx(450), or 225 dp at that width.
                        screenW * (cinematicSheetPct.value / 100f)
                    } else {
                        fx(screenW, 450)
                    },
                )
                .fillMaxHeight(),
            railFocus,
            railFocusRow.value,
            { railFocusRow.value = null },
            { catFocusIndex.value = it },
            title = stringResource(R.string.common_nav_movies),
            query = categoryQuery,
            onQueryChange = vm::setCategoryQuery,
        )
    }
}

/**
 * Moves the rail focus row back to the remembered context category and clears it; when the
 * category is no longer in the rail, the rail itself takes focus.
 */
private fun restoreToContextCategory(
    ctx: MutableState<LiveKey?>,
    items: State<List<LiveRailItem>>,
    railFocusRow: MutableState<Int?>,
    railFocus: FocusRequester
) {
    // The key was written when Hide or Move was chosen in the category menu.
    val key = ctx.value
    // Looks the key up in the current rail list. A key that is no longer present gives null.
    val row = key?.let { k -> items.value.indexOfFirst { it.key == k }.takeIf { it >= 0 } }
    // Cleared before focus moves, so each rail change restores focus at most once.
    ctx.value = null
    // A found row is handed to LiveCategories through railFocusRow. Otherwise the rail's requester
    // is asked, and a throw is ignored.
    if (row != null) railFocusRow.value = row else runCatching { railFocus.requestFocus() }
}

/** metaLine - Build the compact metadata line (year · rating · duration) for a movie. */
@Composable
private fun metaLine(
    movie: MovieEntity,
    meta: MetadataCacheEntity? = null,
    tmdbWins: Boolean = false
): String = buildList {
    // Provider wins by default; TMDB only backfills fields the provider did not give.
    // tmdbWins prefers TMDB instead.
    val year = if (tmdbWins) (meta?.year ?: movie.year) else (movie.year ?: meta?.year)
    // Only positive ratings count in either order. A zero from the first source falls through to
    // the second.
    val rating = if (tmdbWins) {
        meta?.rating?.takeIf { it > 0.0 } ?: movie.rating?.takeIf { it > 0.0 }
    } else {
        movie.rating?.takeIf { it > 0.0 } ?: meta?.rating?.takeIf { it > 0.0 }
    }
    // The year is formatted as a localized integer, with the flag passed as false.
    year?.let { add(it.localizedInteger(false)) }
    rating?.let { add(stringResource(R.string.content_rating, it)) }
    // A null or non-positive duration adds no duration part.
    movie.durationSecs?.takeIf { it > 0 }?.let {
        // For example, 5,400 s gives hours 1 and minutes 30. 2,700 s gives hours 0 and minutes 45,
        // which uses the minutes-only string.
        val hours = it / 3600
        val minutes = (it % 3600) / 60
        // The parts present are joined with the localized separator, so a movie with only a year
        // yields just the year.
        add(
            if (hours > 0) {
                stringResource(R.string.content_duration_hours, hours, minutes)
            } else {
                stringResource(R.string.content_duration_minutes, minutes)
            }
        )
    }
}.joinToString(stringResource(R.string.content_metadata_separator))

/** buildMovieDetails - Parse cached metadata JSON into the shared media details model. */
@Composable
private fun buildMovieDetails(
    movie: MovieEntity,
    meta: MetadataCacheEntity?,
    tmdbWins: Boolean
): MediaDetailsUi {
    // Blank provider URLs count as missing, so the fallback below can take over.
    val posterProvider = movie.posterUrl?.takeIf { it.isNotBlank() }
    // The cache path goes through MetadataImages.poster. A null path is passed as it is.
    val posterTmdb = MetadataImages.poster(meta?.posterPath)
    // tmdbWins only changes the order. The other source is still the fallback.
    val poster = if (tmdbWins) posterTmdb ?: posterProvider else posterProvider ?: posterTmdb
    // The backdrop prefers the cached one whatever tmdbWins says. The provider URL is used only
    // when the cache gives none.
    val backdrop = MetadataImages.backdrop(meta?.backdropPath)
        ?: movie.backdropUrl?.takeIf { it.isNotBlank() }
    // With tmdbWins, the cached overview wins and the provider plot is the fallback as is.
    // Otherwise a blank provider plot is skipped in favour of the overview.
    val plot = if (tmdbWins) meta?.overview ?: movie.plot else movie.plot?.takeIf { it.isNotBlank() } ?: meta?.overview

    // Genres come from the cached JSON list and cast from MetadataCast.parse. A movie without
    // cache gets an empty genre list.
    return MediaDetailsUi(
        title = movie.name,
        backdropUrl = backdrop,
        logoUrl = MetadataImages.logo(meta?.logoPath),
        posterUrl = poster, // Prefer the selected source, falling back to the other one.
        metaLine = metaLine(movie, meta, tmdbWins),
        genres = meta?.genresJson.jsonList(),
        plot = plot,
        cast = MetadataCast.parse(meta?.castJson)
    )
}

/**
 * Turns a JSON string array into a list of non-blank strings. For example, ["Drama","","Crime"]
 * gives [Drama, Crime].
 */
private fun String?.jsonList(): List<String> {
    // Null or blank input gives an empty list without trying to parse.
    if (isNullOrBlank()) return emptyList<String>()
    // Malformed JSON throws inside runCatching and yields an empty list instead.
    return runCatching {
        val array = JSONArray(this)
        // optString turns each entry into a string, and blanks are then dropped.
        List(array.length()) { index -> array.optString(index) }.filter { it.isNotBlank() }
    }.getOrDefault(emptyList())
}

/**
 * movieTitleInfo - The title-stage info for a movie. TMDB wins the backdrop and logo; poster,
 * year, rating and plot prefer the provider value unless tmdbWins is set.
 */
internal fun movieTitleInfo(
    movie: MovieEntity,
    meta: MetadataCacheEntity?,
    tmdbWins: Boolean
): VodTitleInfo {
    // Blank provider text and URLs are treated as missing, so the fallbacks apply.
    val providerPlot = movie.plot?.takeIf { it.isNotBlank() }
    val providerPoster = movie.posterUrl?.takeIf { it.isNotBlank() }
    val tmdbPoster = MetadataImages.poster(meta?.posterPath)
    // Built both for a movie with cached metadata and, with meta null, for a bare selected movie.
    // With null meta, every cached field falls back to the provider or stays null.
    return VodTitleInfo(
        title = movie.name,
        logoUrl = MetadataImages.logo(meta?.logoPath),
        backdropUrl = MetadataImages.backdrop(meta?.backdropPath, "w1280")
            ?: movie.backdropUrl?.takeIf { it.isNotBlank() },
        posterUrl = if (tmdbWins) tmdbPoster ?: providerPoster else providerPoster ?: tmdbPoster,
        year = if (tmdbWins) meta?.year ?: movie.year else movie.year ?: meta?.year,
        genres = meta?.genresJson.jsonList(),
        runtimeSecs = movie.durationSecs?.takeIf { it > 0 },
        rating = if (tmdbWins) {
            meta?.rating?.takeIf { it > 0.0 } ?: movie.rating?.takeIf { it > 0.0 }
        } else {
            movie.rating?.takeIf { it > 0.0 } ?: meta?.rating?.takeIf { it > 0.0 }
        },
        qualityBadges = cinematicQualityBadges(movie.qualityRank, movie.advertisedCapabilities),
        plot = if (tmdbWins) meta?.overview ?: providerPlot else providerPlot ?: meta?.overview,
        cast = MetadataCast.parse(meta?.castJson)
    )
}

/**
 * The movies section: the category rail (or, in the cinematic layout, the category sheet) beside
 * the titles of the selected category in a grid or list, with the title's details. OK plays a
 * title (asking, resuming or starting over as the resume mode says); Menu opens its options.
 */
@Composable
fun MoviesScreen(vm: MovieViewModel, onFullscreen: () -> Unit, toast: InAppToastState, modifier: Modifier = Modifier, restoreFocus: Boolean = false, onRestored: () -> Unit = {}) {
    // One scope tied to this composition. Play, focus and scroll coroutines all run in it and end
    // when the screen leaves.
    val scope = rememberCoroutineScope()
    val railItems = vm.railItems.collectAsStateWithLifecycle()
    val railCounts = vm.railCounts.collectAsStateWithLifecycle()
    val selectedKey = vm.selectedKey.collectAsStateWithLifecycle()
    val count = vm.count.collectAsStateWithLifecycle()
    val favoriteIds = vm.favoriteIds.collectAsStateWithLifecycle()
    val searchQuery = vm.searchQuery.collectAsStateWithLifecycle()
    val sortMode = vm.sortMode.collectAsStateWithLifecycle()
    val viewMode = vm.viewMode.collectAsStateWithLifecycle()
    // An initial null layout means not cinematic, so the split layout shows until the setting
    // arrives.
    val vodLayout = vm.settings.vodLayout.collectAsStateWithLifecycle(null)
    // Until the setting loads, provider values win over cached metadata.
    val metadataMode = vm.settings.metadataMode.collectAsStateWithLifecycle(MetadataMode.PROVIDER_FIRST)
    // An initial null means no saved shares. The layout then uses the fixed default widths and
    // heights.
    val panelShares = vm.settings.panelShares(PanelSection.MOVIES).collectAsStateWithLifecycle(null)
    // Per-category focus memory is off until the setting loads.
    val rememberMovies = vm.settings.rememberCategoryMovies.collectAsStateWithLifecycle(false)
    val selectedMovie = vm.selectedMovie.collectAsStateWithLifecycle()
    val selectedMovieMeta = vm.selectedMovieMeta.collectAsStateWithLifecycle()
    val movieProgress = vm.movieProgress.collectAsStateWithLifecycle()
    val downloadStates = vm.downloadStates.collectAsStateWithLifecycle()
    val resumeMode = vm.resumeMode.collectAsStateWithLifecycle()
    val externalPlayerOn = vm.externalPlayerOn.collectAsStateWithLifecycle()
    val playlistMarks = vm.playlistMarks.collectAsStateWithLifecycle()
    val cachedPosters = vm.cachedPosters.collectAsStateWithLifecycle()
    val reveal = vm.reveal.collectAsStateWithLifecycle()
    val moveState = vm.moveState.collectAsStateWithLifecycle()
    val categoryMove = vm.categoryMove.collectAsStateWithLifecycle()
    val moveTargetsState = vm.moveTargets.collectAsStateWithLifecycle()
    // Paged titles of the selected category. itemCount and the snapshot list used by the focus
    // helpers come from here.
    val movies = vm.movies.collectAsLazyPagingItems()

    // Screen-local cells. Each popup is shown while its cell is non-null or true, and its actions
    // reset the cell to close it.
    val categoriesOpen = remember { mutableStateOf(false) }
    val sortOpen = remember { mutableStateOf(false) }
    val searchEditing = remember { mutableStateOf(false) }
    val gridPaneFocused = remember { mutableStateOf(false) }
    val contextMovie = remember { mutableStateOf<MovieEntity?>(null) }
    // The id of the movie whose menu was opened. It outlives contextMovie, so focus can return
    // there later.
    val contextMovieId = remember { mutableStateOf<Long?>(null) }
    val contextCategory = remember { mutableStateOf<LiveRailItem?>(null) }
    // The category key remembered when Hide or Move was chosen, used to restore rail focus.
    val contextCategoryKey = remember { mutableStateOf<LiveKey?>(null) }
    val resumePrompt = remember { mutableStateOf<Pair<MovieEntity, Long>?>(null) }
    val detailsMovie = remember { mutableStateOf<MovieEntity?>(null) }
    val setTmdbNameMovie = remember { mutableStateOf<MovieEntity?>(null) }
    val trailerTitle = remember { mutableStateOf<String?>(null) }
    val trailerVideoKey = remember { mutableStateOf<String?>(null) }
    val moveItem = remember { mutableStateOf<MovieEntity?>(null) }
    val moveOriginKey = remember { mutableStateOf<String?>(null) }
    val moveOriginName = remember { mutableStateOf<String?>(null) }
    val railFocusRow = remember { mutableStateOf<Int?>(null) }
    val catFocusIndex = remember { mutableStateOf<Int?>(null) }
    // Maps each rail category to the last focused movie id in it. It lives only as long as this
    // composition.
    val perCategoryMovieIds = remember { mutableStateMapOf<LiveKey, Long>() }
    // Shared requesters. Every helper that moves focus, and every item that attaches one, uses
    // these same instances.
    val railFocus = remember { FocusRequester() }
    val selFocus = remember { FocusRequester() }
    val contextFocus = remember { FocusRequester() }
    val firstItemFocus = remember { FocusRequester() }
    val listSearchFocus = remember { FocusRequester() }
    val sortFocus = remember { FocusRequester() }
    val catListState = rememberLazyListState()
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    // The stepper gets the list state through a lambda. It serves only the list rows.
    val stepper = remember { VodStepper(scope) { listState } }
    val cinematic = readVodLayout(vodLayout) == SettingsRepository.VodLayout.CINEMATIC
    // Cinematic always shows the poster grid, so the list view applies only in the split layout.
    val usesList = !cinematic && readStoredViewMode(viewMode) == SettingsRepository.VodViewMode.LIST

    val items = readRailItems(railItems)
    // Each rail item is paired with its count. A key missing from the counts map gets null.
    val entries = items.map { CategoryEntry(it, railCountsOf(railCounts)[it.key]) }
    // A selected key that is not in the rail gives −1, which is coerced to row 0.
    val selectedIndex = items.indexOfFirst { it.key == readSelectedKey(selectedKey) }.coerceAtLeast(0)
    // Every play request goes through startMovie with the resume rules. The fullscreen lambda
    // skips fullscreen when the external player is on.
    val play: (MovieEntity) -> Unit = { m -> startMovie(scope, vm, { goFullscreen(onFullscreen, externalPlayerOn) }, resumeMode, resumePrompt, m) }
    // A non-blank provider poster wins. Otherwise the poster cached for the movie id is used, and
    // null when there is none.
    val posterOf: (MovieEntity) -> String? = { m -> m.posterUrl?.takeIf { it.isNotBlank() } ?: cachedPostersOf(cachedPosters)[m.id] }
    // Records the id first, then the movie. The movie opens the popup. The index argument is not
    // used.
    val openMenu: (MovieEntity, Int) -> Unit = { m, _ -> writeContextMovieId(contextMovieId, m.id); setContextMovie(contextMovie, m) }
    // Only METADATA_FIRST lets cached metadata win. Every other mode keeps provider values first.
    val tmdbWins = readMetadataMode(metadataMode) == MetadataMode.METADATA_FIRST
    // Cached metadata for the selected movie is preferred. Otherwise the info is built from the
    // movie alone. With no selection, titleInfo is null.
    val titleInfo = readSelectedMovieMeta(selectedMovieMeta)?.let { movieTitleInfo(it.movie, it.cache, tmdbWins) }
        ?: readSelectedMovie(selectedMovie)?.let { movieTitleInfo(it, null, tmdbWins) }
    val shares = panelShares.value
    // Re-derived only when the shares change. Without shares, the details part defaults to 40.
    val detailsPct = remember(shares) { derivedStateOf { shares?.preview ?: 40 } }
    // Without shares, the category sheet defaults to a share of 24.
    val sheetPct = remember(shares) { derivedStateOf { shares?.category ?: 24 } }

    // Re-runs whenever the loaded count changes, passing the items loaded at that moment.
    LaunchedEffect(movies.itemCount) { vm.fetchPosters(movies.itemSnapshotList.items) }
    // The reveal is read directly from the view model's flow, and this value keys the effect
    // below.
    val target = vm.reveal.value
    // A new reveal target cancels any run still in progress and starts over.
    LaunchedEffect(target) {
        val r = target ?: return@LaunchedEffect
        // Waits one frame so the pane is composed before scrolling.
        withFrameNanos {}
        // The target's position is taken as the index in the shown pane.
        scrollToIndex(usesList, listState, gridState, r.position)
        // The screen opens on that movie: once it is composed, focus goes to it.
        withFrameNanos {}
        // After one more frame, focus goes to the current title. A failure here is not retried.
        focusCurrentTitle(selFocus, contextFocus, firstItemFocus)
        // Reports the reveal as shown only after the focus attempt.
        vm.revealShown(r)
    }
    // Back from the player gives focus back to the title that played, not to the rail.
    LaunchedEffect(restoreFocus) {
        // Runs only when the caller asks for a restore. onRestored then lets the caller reset the
        // flag.
        if (!restoreFocus) return@LaunchedEffect
        // Waits one frame for the screen to compose before focusing.
        withFrameNanos {}
        focusCurrentTitle(selFocus, contextFocus, firstItemFocus)
        onRestored()
    }
    // Once a hidden or moved category changes the rail, focus goes back to its row (or to the rail).
    LaunchedEffect(items) {
        // Runs each time the rail list changes. It does anything only while a Hide or Move key is
        // remembered.
        if (readContextCategoryKey(contextCategoryKey) != null) restoreToContextCategory(contextCategoryKey, railItems, railFocusRow, railFocus)
    }
    // Once the Move list closes (saved or cancelled), focus goes back to the title its menu was opened on.
    val moving = readMoveState(moveState) != null
    // Reacts when move mode ends. Entering move mode, or having no remembered menu id, skips the
    // focus step.
    LaunchedEffect(moving) {
        // For example, after moveState goes from a state back to null with contextMovieId 42,
        // focus goes to contextFocus.
        if (moving || readContextMovieId(contextMovieId) == null) return@LaunchedEffect
        withFrameNanos {}
        // A detached requester throws, which is ignored.
        runCatching { contextFocus.requestFocus() }
    }

    // The box gives MoviesScreenBoxContent the maxWidth and maxHeight it scales everything from.
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Positional arguments follow MoviesScreenBoxContent's parameter order, so adding or
        // reordering a parameter there changes what lands where. The target id prefers a pending
        // reveal over the current selection.
        MoviesScreenBoxContent(
            cinematic, shares, vm.lockedKey, items.getOrNull(selectedIndex)?.label.orEmpty(), vm, Modifier, entries,
            selectedIndex, stringResource(R.string.movies_groups), catListState,
            { vm.selectCategory(it.key) }, { setContextCategory(contextCategory, it) },
            rememberMovies, selectedKey, selectedMovie, scope, movies, usesList, listState, gridState, railFocus,
            Modifier.onFocusChanged { gridPaneFocused.value = it.hasFocus }, titleInfo,
            stringResource(R.string.content_key_select) to stringResource(R.string.content_play),
            stringResource(R.string.content_key_menu) to stringResource(R.string.movies_options),
            detailsPct, categoriesOpen, count, stringResource(R.string.movies_empty), selFocus, contextFocus,
            firstItemFocus, listSearchFocus, Modifier, sortFocus, searchQuery, searchEditing, sortMode, sortOpen,
            movieProgress, reveal.value?.id ?: readSelectedMovie(selectedMovie)?.id,
            { m -> movieFocusedAction(vm, perCategoryMovieIds, rememberMovies, selectedKey, m) },
            play, posterOf, contextMovieId, openMenu, railFocusRow, perCategoryMovieIds, gridPaneFocused,
            catFocusIndex, readStoredViewMode(viewMode), playlistMarks, stepper, sheetPct,
        )
    }

    // Shown while the prompt holds a movie and position. Dismissing it clears the cell without
    // playing.
    readResumePrompt(resumePrompt)?.let { (m, pos) ->
        StagePopup({ setResumePrompt(resumePrompt, null) }, m.name, body = stringResource(R.string.common_resume_prompt)) {
            // Resume plays from the stored position. Start over plays from 0. Both close the
            // prompt first.
            StageMenuItem(stringResource(R.string.common_resume), { playFromResume(vm, m, pos, { goFullscreen(onFullscreen, externalPlayerOn) }, resumePrompt) })
            StageMenuItem(stringResource(R.string.common_start_over), { playFromStart(vm, m, { goFullscreen(onFullscreen, externalPlayerOn) }, resumePrompt) })
        }
    }
    // The options popup for the movie whose menu was opened. Which items appear depends on
    // metadata, history, downloads, the external player and move targets.
    readContextMovie(contextMovie)?.let { m ->
        val meta = readSelectedMovieMeta(selectedMovieMeta)?.takeIf { it.movie.id == m.id }?.cache
        // Derived, so the history item tracks the selected key while the popup stays open.
        val inHistory = remember(m.id) { derivedStateOf { readSelectedKey(selectedKey) == LiveKey.Recent } }
        // A download entry of any state counts as already downloaded.
        val alreadyDownloaded = readDownloadStates(downloadStates).containsKey(m.id)
        val alreadyDownloadedMessage = stringResource(R.string.content_already_downloaded)
        val refetching = stringResource(R.string.movies_refetching_tmdb)
        StagePopup({ setContextMovie(contextMovie, null) }, m.name) {
            // Closes the popup before playing, so a resume prompt can open cleanly.
            StageMenuItem(stringResource(R.string.content_play), { setContextMovie(contextMovie, null); play(m) })
            val fav = m.id in readFavoriteIds(favoriteIds)
            // The label switches between adding and removing according to the favourites set.
            StageMenuItem(stringResource(if (fav) R.string.content_epg_unfavourite else R.string.content_add_favourite), { setContextMovie(contextMovie, null); vm.toggleFavorite(m) })
            // Offered only while the Recent category is selected.
            if (isInHistory(inHistory)) StageMenuItem(stringResource(R.string.movies_remove_history), { removeFromHistoryAction(vm, m, contextMovie) })
            // Offered only when cached metadata exists for this exact movie id.
            if (meta != null) StageMenuItem(stringResource(R.string.movies_details), { detailsAction(meta, m, contextMovie, detailsMovie) })
            // The trailer needs a trailer key in the cached metadata. A movie with metadata but no
            // key shows no trailer item.
            if (meta?.trailerKey != null) {
                StageMenuItem(stringResource(R.string.home_trending_trailer), { trailerAction(meta.trailerKey, m, contextMovie, trailerTitle, trailerVideoKey) })
            }
            // Always offered. The action itself decides between a toast and a new download.
            StageMenuItem(stringResource(R.string.content_download), { downloadAction(alreadyDownloaded, toast, alreadyDownloadedMessage, vm, m, contextMovie) })
            // The external player item appears only while that setting is on.
            if (readExternalPlayerOn(externalPlayerOn)) StageMenuItem(stringResource(R.string.content_epg_external_player), { playExternalAction(vm, m, contextMovie) })
            StageMenuItem(stringResource(R.string.movies_refetch_tmdb), { refetchTmdbAction(toast, refetching, vm, m, contextMovie) })
            StageMenuItem(stringResource(R.string.movies_set_tmdb_name), { setTmdbNameAction(m, contextMovie, setTmdbNameMovie) })
            // Move To is offered only when at least one target category exists.
            if (moveTargets(moveTargetsState).isNotEmpty()) {
                StageMenuItem(stringResource(R.string.settings_customize_move_to), { moveOriginAction(vm, m, selectedKey, moveOriginKey, railItems, moveOriginName, moveItem, contextMovie) })
            }
            // Enters move mode, which shows MoveOrderOverlay for the selected category.
            StageMenuItem(stringResource(R.string.content_move), { enterMoveAction(vm, m, contextMovie, selectedKey) })
        }
    }
    // Closing the trailer gives focus back to the title its menu was opened on.
    readTrailerVideoKey(trailerVideoKey)?.let { key ->
        TrailerPlayer(readTrailerTitle(trailerTitle).orEmpty(), listOf(key)) {
            // Clearing the key removes the player.
            setTrailerVideoKey(trailerVideoKey, null)
            // Waits 60 ms, then returns focus to the current title, trying the selected, context
            // and first-item requesters in turn.
            scope.launch { delay(60L); focusCurrentTitle(selFocus, contextFocus, firstItemFocus) }
        }
    }
    // The target list is read again on each composition, so counts stay current while the popup is
    // open.
    readMoveItem(moveItem)?.let { m ->
        StagePopup({ setMoveItem(moveItem, null) }, stringResource(R.string.settings_customize_move_to), body = readMoveOriginName(moveOriginName)) {
            // Each target shows its count as a sub-label. Choosing one moves the movie out of the
            // origin and closes the popup.
            moveTargets(moveTargetsState).forEach { t ->
                StageMenuItem(t.name, { moveToTargetAction(vm, m, readMoveOriginKey(moveOriginKey), moveItem, t.id, false) }, subLabel = "${t.count}")
            }
        }
    }
    // Metadata is used only when it belongs to this movie id. Otherwise the details are built from
    // provider values alone.
    readDetailsMovie(detailsMovie)?.let { m ->
        val meta = readSelectedMovieMeta(selectedMovieMeta)?.takeIf { it.movie.id == m.id }?.cache
        StagePopup({ setDetailsMovie(detailsMovie, null) }, null) {
            // Both the popup's dismiss and the screen's own close callback clear the same cell.
            MediaDetailsScreen(buildMovieDetails(m, meta, tmdbWins), { setDetailsMovie(detailsMovie, null) })
        }
    }
    // Composed while a movie is stored for renaming. Confirm, dismiss and delete each clear the
    // cell.
    readSetTmdbNameMovie(setTmdbNameMovie)?.let { m ->
        val researching = stringResource(R.string.movies_researching_tmdb)
        // The prefill is fetched once per movie id, and its title and year are joined with a space
        // to start the text.
        val prefill = remember(m.id) { vm.tmdbNamePrefill(m) }
        // On confirm, a trailing space plus four digits becomes the year. "Heat 1995" gives title
        // "Heat" and year 1995. "2001" alone has no leading space, so the whole text stays the
        // title and the year is null.
        TextInputDialog(
            title = stringResource(R.string.movies_set_tmdb_name),
            initial = listOfNotNull(prefill.title, prefill.year?.toString()).joinToString(" "),
            onConfirm = { text ->
                val year = Regex("""\s(\d{4})$""").find(text.trim())?.groupValues?.get(1)?.toIntOrNull()
                val title = if (year != null) text.trim().dropLast(4).trim() else text.trim()
                applyTmdbNameAction(vm, m, toast, researching, setTmdbNameMovie, title, year)
            },
            onDismiss = { setSetTmdbNameMovie(setTmdbNameMovie, null) },
            onDelete = { clearTmdbNameAction(vm, m, toast, researching, setTmdbNameMovie) },
        )
    }
    // Hide and Move are enabled only for Folder and Custom keys, and Reset is labelled only for
    // folders. The key is written before each action so focus can return after the rail changes.
    readContextCategory(contextCategory)?.let { item ->
        val customizable = item.key is LiveKey.Folder || item.key is LiveKey.Custom
        // Hide and Move both record the category key before acting. LaunchedEffect(items) uses it
        // to put focus back once the rail list updates.
        CategoryContextMenu(
            item.label, customizable, customizable,
            onHide = { writeContextCategoryKey(contextCategoryKey, item.key); hideCategoryAction(vm, item, contextCategory) },
            onMove = { writeContextCategoryKey(contextCategoryKey, item.key); setContextCategory(contextCategory, null); enterCategoryMoveAction(vm, item) },
            onDismiss = { setContextCategory(contextCategory, null) },
            resetLabel = if (item.key is LiveKey.Folder) stringResource(R.string.common_reset) else null,
            onReset = { restoreCategoryAction(vm, item, contextCategory) },
        )
    }
    // Opened from the sort tool. Any choice or dismissal sets sortOpen back to false.
    if (sortOpenOf(sortOpen)) {
        StagePopup({ setSortOpen(sortOpen, false) }, null) {
            val modes = SettingsRepository.SortMode.entries
            // The current mode is marked by its index in the entries list. Choosing closes the
            // popup, then saves the new mode.
            StageMenuChoice(modes.map { vodSortLabel(it) }, modes.indexOf(readSortMode(sortMode))) { i ->
                setSortOpen(sortOpen, false)
                // The save runs in the screen scope. The new sort reaches the grid through the
                // view model's flows.
                scope.launch { vm.settings.setSortMovies(modes[i]) }
            }
        }
    }
    // The title is the rail label of the category being reordered. The overlay forwards moves,
    // commit and cancel to the view model.
    readMoveState(moveState)?.let { s ->
        MoveOrderOverlay(readRailItems(railItems).firstOrNull { it.key == s.key }?.label.orEmpty(), s.movies.map { it.name }, s.activeIndex, vm::moveMovie, vm::commitMove, vm::cancelMove)
    }
    // Cancelling a category move also forgets the remembered key, so the rail-change effect does
    // not move focus afterwards. Committing keeps the key for that effect.
    readCategoryMoveState(categoryMove)?.let { m ->
        MoveOrderOverlay(stringResource(R.string.content_category_browser_title), m.items, m.activeIndex, vm::moveCategory, vm::commitCategoryMove, { writeContextCategoryKey(contextCategoryKey, null); vm.cancelMove() })
    }
}

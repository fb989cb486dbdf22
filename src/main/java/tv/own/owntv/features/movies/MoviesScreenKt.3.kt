package tv.own.owntv.features.movies

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.LazyPagingItems
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import tv.own.owntv.R
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.settings.PanelShares
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.live.LiveCategories
import tv.own.owntv.features.live.edgeScrollSpec
import tv.own.owntv.features.settings.data.computePanelWidths
import tv.own.owntv.features.shell.components.VodCinematicBackdrop
import tv.own.owntv.features.shell.components.VodDetailsCard
import tv.own.owntv.features.shell.components.VodHeader
import tv.own.owntv.features.shell.components.VodHero
import tv.own.owntv.features.shell.components.VodSortTool
import tv.own.owntv.features.shell.components.VodStepper
import tv.own.owntv.features.shell.components.VodTitleInfo
import tv.own.owntv.features.shell.components.vodCount
import tv.own.owntv.features.shell.components.vodSortLabel
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageKeyHints
import tv.own.owntv.ui.stage.StageSearchField
import tv.own.owntv.ui.stage.StageSegmented
import tv.own.owntv.ui.stage.StageTool
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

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
    rememberMovies: State<Category?>,
    selectedKey: State<String?>,
    selectedMovie: State<Movie?>,
    scope: CoroutineScope,
    movies: LazyPagingItems<Movie>,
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
    movieProgress: State<Map<Long, Float>>,
    targetMovieId: Long?,
    onMovieFocus: (Movie) -> Unit,
    startMovie: (Movie) -> Unit,
    posterOf: (Movie) -> String?,
    contextMovieId: MutableState<Long?>,
    openMenu: (Movie?, ContextMenuPlacement) -> Unit,
    railFocusRow: MutableState<Int?>,
    perCategoryMovieIds: SnapshotStateMap<String, Long>,
    gridPaneFocused: MutableState<Boolean>,
    catFocusIndex: MutableState<Int?>,
    viewMode: SettingsRepository.VodViewMode,
    playlistMarks: State<Set<Long>>,
    stepper: VodStepper,
    cinematicSheetPct: State<Int>,
) {
    val screenW = maxWidth
    if (cinematic) {
        // With persisted panel shares the hero takes the details share of the height.
        val heroHeight = if (panelShares != null) {
            // For example, a 1000 dp high box with a 40 % details share gives a 400 dp hero.
            maxHeight * (cinematicDetailsPct.value / 100f)
        } else {
            464.mpx
        }
        // The tool row starts directly below the hero, which itself starts at 122.
        val toolTop = 122.mpx + heroHeight
        Box(
            Modifier
                .fillMaxSize()
                .then(
                    // Dim the stage while the category sheet is open.
                    if (categoriesOpen.value) Modifier.graphicsLayer { alpha = 0.36f } else Modifier,
                ),
        ) {
            // The backdrop follows the focused title and is anchored to the top-right corner.
            VodCinematicBackdrop(
                titleInfo?.backdropUrl,
                false,
                Modifier.align(Alignment.TopEnd),
            )
            VodHeader(
                stringResource(R.string.common_nav_movies),
                headerLabel,
                vodCount(false, count.value),
                true,
                Modifier.padding(start = fx(screenW, 84), top = 52.mpx).width(fx(screenW, 900)),
            )
            // The hero is omitted when there is no title info, but the tool row keeps its offset
            // below the hero height.
            if (titleInfo != null) {
                VodHero(
                    titleInfo,
                    Modifier.padding(start = fx(screenW, 84), top = 122.mpx)
                        .width(fx(screenW, 1000))
                        .height(heroHeight),
                )
            }
            Column(
                Modifier
                    .padding(top = toolTop)
                    .fillMaxSize()
                    .then(paneModifier),
            ) {
                Row(
                    Modifier
                        .padding(start = fx(screenW, 68), end = fx(screenW, 64))
                        .fillMaxWidth()
                        .onPreviewKeyEvent(remember { focusNavigator(selFocus, contextFocus, firstItemFocus) })
                        .focusGroup(),
                    horizontalArrangement = Arrangement.spacedBy(10.mpx),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    StageSearchField(
                        searchQuery.value,
                        vm::onSearchChanged,
                        stringResource(R.string.content_search_in, headerLabel),
                        Modifier.width(440.mpx)
                            .focusRequester(listSearchFocus)
                            .then(searchLeft),
                        onEditingChange = { searchEditing.value = it },
                    )
                    VodSortTool(
                        sortMode.value,
                        Modifier.focusRequester(sortFocus),
                        onClick = { sortOpen.value = true },
                    )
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
                // With no items, only the empty text is shown below the tools, and no grid is
                // composed.
                if (movies.itemCount == 0) {
                    Text(
                        emptyText,
                        Modifier.padding(start = fx(screenW, 84), top = 60.mpx),
                        color = StageColors.Muted,
                        style = stageText(20, 500),
                    )
                } else {
                    val gap = 24.mpx
                    // As many 222-wide cards as fit between the side margins.
                    val columns = ((screenW - fx(screenW, 84) - fx(screenW, 64) + 26.mpx) / 222.mpx)
                        .toInt()
                        .coerceAtLeast(1)
                    Spacer(Modifier.height(14.mpx))
                    // Focus-driven scrolling inside the grid uses `edgeScrollSpec` instead of the
                    // default bring-into-view behaviour.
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
        // A locked key drops the margins, the header and the category rail, and pins the list to
        // the top. The titles then span the full screen width.
        val locked = lockedKey != null
        val margin = if (locked) 0.dp else fx(screenW, 64)
        // When locked, the right edge is the full screen width, so the list and card reach the
        // screen border.
        val rightEdge = if (locked) screenW else fx(screenW, 1880)
        val gapCol = if (locked) 0.dp else fx(screenW, 26)
        val gapCard = fx(screenW, 30)
        // The details card is hidden only when shares exist and give the preview 0. Without any
        // persisted shares the card is shown at its default width.
        val cardShown = !(panelShares != null && panelShares.preview == 0)
        // The widths are split from the span between the margin and `rightEdge`, minus the fixed
        // gaps. When the card is hidden, its gap is left out of that sum.
        val p = if (panelShares != null) {
            computePanelWidths(
                panelShares,
                rightEdge - margin,
                gapCol + (if (cardShown) gapCard else 0.dp),
            )
        } else {
            null
        }
        // A locked key removes the category column entirely, even if shares exist. Otherwise the
        // computed share is used, or the default width when there are no shares.
        val colW = if (locked) 0.dp else p?.category ?: fx(screenW, 350)
        val cardW = if (!cardShown) 0.dp else p?.preview ?: fx(screenW, 550)
        val listX = margin + colW + gapCol
        // The list gets whatever is left between `listX` and the card, or up to `rightEdge` when
        // the card is hidden.
        val listW = if (cardShown) rightEdge - cardW - gapCard - listX else rightEdge - listX
        // A locked layout is flush with the top. Otherwise the rail and the list start below the
        // header.
        val top = (if (locked) 0 else 128).mpx

        if (!locked) {
            VodHeader(
                stringResource(R.string.common_nav_movies),
                headerLabel,
                vodCount(false, count.value),
                false,
                Modifier.padding(start = fx(screenW, 84), top = 52.mpx).width(fx(screenW, 860)),
            )
            // The rail reads the category filter from the view model. Typing goes back through
            // `vm::setCategoryQuery`, so this rail and the sheet share one query.
            val categoryQuery = vm.categoryQuery.collectAsStateWithLifecycle().value
            LiveCategories(
                categoryEntries,
                selectedIndex,
                groupsHeading,
                false,
                catListState,
                onCategorySelect,
                onCategoryLongSelect,
                {
                    // Leaving the rail hands focus to the titles, using the per-category
                    // remembered ids and whichever list or grid state is active.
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

        Column(
            Modifier
                .padding(start = listX, top = top)
                .width(listW)
                .fillMaxHeight()
                .then(paneModifier),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .focusGroup(),
                horizontalArrangement = Arrangement.spacedBy(10.mpx),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StageSearchField(
                    searchQuery.value,
                    vm::onSearchChanged,
                    stringResource(R.string.content_search_in, headerLabel),
                    Modifier.weight(1f)
                        .focusRequester(listSearchFocus)
                        .then(searchLeft),
                    onEditingChange = { searchEditing.value = it },
                )
                StageTool(
                    null,
                    { sortOpen.value = true },
                    Modifier.focusRequester(sortFocus),
                    OwnTVIcon.SORT,
                    vodSortLabel(sortMode.value),
                    OwnTVIcon.CHEVRON_DOWN,
                )
                val modes = listOf(
                    stringResource(R.string.settings_view_grid),
                    stringResource(R.string.settings_view_list),
                )
                // This mirrors the order of `modes`: grid is 0 and list is 1.
                val selected = if (viewMode == SettingsRepository.VodViewMode.LIST) 1 else 0
                val modeIcons = listOf(OwnTVIcon.GRID, OwnTVIcon.LIST)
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
            // Measures the child 2 × `bleed` wider than the pane but reports the pane's own size,
            // then shifts it left by `bleed`, so it overflows equally on both sides without moving
            // its siblings. With `extra` = 24 px and a 1000 px pane, the child is measured at 1048
            // px and placed at x = -24.
            val widened = Modifier.layout { measurable, constraints ->
                val extra = bleed.roundToPx()
                val placeable = measurable.measure(
                    constraints.copy(
                        minWidth = constraints.minWidth + extra * 2,
                        maxWidth = constraints.maxWidth + extra * 2,
                    ),
                )
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeable.place(-extra, 0)
                }
            }
            // An empty result replaces the list or grid with centred text, while the tool row
            // stays reachable above it.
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
                Spacer(Modifier.height(20.mpx))
                CompositionLocalProvider(LocalBringIntoViewSpec provides edgeScrollSpec) {
                    MovieListRows(
                        bleed,
                        widened,
                        effectiveListState,
                        movies,
                        movieProgress,
                        vm,
                        posterOf,
                        playlistMarks,
                        startMovie,
                        targetMovieId,
                        stepper,
                        onMovieFocus,
                        locked,
                        contextFocus,
                        selFocus,
                        firstItemFocus,
                        openMenu,
                        contextMovieId,
                        railFocus,
                    )
                }
            } else {
                // As many 176-wide cards as fit, then share the width evenly.
                val columns = ((listW + 20.mpx) / 176.mpx).toInt().coerceAtLeast(1)
                // The width left after the gaps is split evenly between the cards. Continuing the
                // example: (1000 - 20 × 4) / 5 = 184 per card.
                val cardWidth = (listW - 20.mpx * (columns - 1)) / columns
                Spacer(Modifier.height(20.mpx))
                CompositionLocalProvider(LocalBringIntoViewSpec provides edgeScrollSpec) {
                    MovieGrid(
                        columns,
                        bleed,
                        widened,
                        effectiveGridState,
                        movies,
                        movieProgress,
                        vm,
                        cardWidth,
                        targetMovieId,
                        onMovieFocus,
                        startMovie,
                        posterOf,
                        contextFocus,
                        selFocus,
                        firstItemFocus,
                        contextMovieId,
                        openMenu,
                    )
                }
            }
        }

        // The card is placed so that it ends exactly at `rightEdge`. It starts 10 below the list's
        // top offset and keeps a bottom inset, except when the key is locked.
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

    // The sheet is composed after the main layout, so it is drawn on top in both the cinematic and
    // the standard layout.
    if (categoriesOpen.value) {
        val categoryQuery = vm.categoryQuery.collectAsStateWithLifecycle().value
        LiveCategories(
            categoryEntries,
            selectedIndex,
            groupsHeading,
            true,
            catListState,
            onCategorySelect,
            onCategoryLongSelect,
            {
                // The sheet is closed before focus moves to the titles.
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
                        // In cinematic mode with persisted shares, the sheet width is a percentage
                        // of the screen width. Otherwise it uses a fixed width.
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

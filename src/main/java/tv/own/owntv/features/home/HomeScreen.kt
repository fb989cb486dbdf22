/*
 * Builds the Home screen as one vertical list of rows whose order comes from the profile's Home
 * config and whose contents come from HomeViewModel.uiState. Rows with nothing to show are left
 * out, and the hero falls back to a greeting when it has no items. Focus, preview, trailer and
 * details state lives in remembered holders at the top of HomeScreen; small handler objects
 * remembered per view model read and write that state; and effects keyed on it start or stop the
 * hero preview and restore focus. The trailer player and the trending details dialog are drawn
 * after the list while their state is set. Helpers below map continue-watching entries to panel
 * tiles, choose the art each card shows, and draw the hero, poster and trending rows.
 */
package tv.own.owntv.features.home

import android.os.SystemClock
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.epg.getDisplayLogoUrl
import tv.own.owntv.core.home.HeroItem
import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.core.launcher.LauncherContinuationItem
import tv.own.owntv.core.launcher.LauncherContinuationKind
import tv.own.owntv.core.metadata.MetadataImages
import tv.own.owntv.core.model.HomeLiveRowMode
import tv.own.owntv.core.model.HomeRow
import tv.own.owntv.core.model.HomeTrendingStyle
import tv.own.owntv.player.HeroPreviewEngine
import tv.own.owntv.ui.components.InAppToastState
import tv.own.owntv.ui.components.TrailerPlayer
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePoster
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * The Home section: the profile's rows in its order. The hero shows the title in front and rotates
 * as focus moves along its cards (a card held for a while plays its muted preview); the trending
 * banner pages with Left and Right; OK plays, resumes or opens an item through the given handlers.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(
    vm: HomeViewModel,
    onPlayChannel: (Long, List<ChannelEntity>) -> Unit,
    onPlayMovie: (Long, Long) -> Unit,
    onPlayEpisode: (Long, Long, Long) -> Unit,
    onOpenMovie: (MovieEntity) -> Unit,
    onOpenSeries: (SeriesEntity) -> Unit,
    onActivateTrending: (TrendingHomeItem, () -> Unit) -> Unit,
    onOpenTrendingSearch: (String) -> Unit,
    onChildFocused: () -> Unit,
    restoreFocus: Boolean,
    restoreTrendingSearchFocus: Boolean,
    onRestored: () -> Unit,
    previewEnabled: Boolean,
    toast: InAppToastState,
    start: Dp,
    modifier: Modifier = Modifier,
) {
    // The state is kept as a State object rather than a delegated value, so the handlers and
    // effects that receive it can read whatever value it holds when they run, not the one from
    // this composition.
    val state = vm.uiState.collectAsStateWithLifecycle()
    val isPreviewActive = vm.isPreviewActive.collectAsStateWithLifecycle()
    val favoriteMovieIds by vm.favoriteMovieIds.collectAsStateWithLifecycle()
    val favoriteSeriesIds by vm.favoriteSeriesIds.collectAsStateWithLifecycle()
    val heroPreviewEngine: HeroPreviewEngine = koinInject()
    val homeScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val heroFocused = remember { mutableStateOf(false) }
    val inRows = remember { mutableStateOf(false) }
    // These two start at -1, which is below any card index. previewIndex is the card whose preview
    // may play, and focusedHeroIndex is the card that has focus now.
    val previewIndex = remember { mutableStateOf(-1) }
    val focusedHeroIndex = remember { mutableStateOf(-1) }
    val trailerVideoKey = remember { mutableStateOf<String?>(null) }
    val trailerTitle = remember { mutableStateOf<String?>(null) }
    val trailerFocus = remember { FocusRequester() }
    // Every key event seen by the list stamps this with the monotonic uptime clock. The hero
    // preview effect receives it so it knows when the user last pressed a key.
    val lastInteractionMs = remember { mutableLongStateOf(0L) }
    val posterIndex = remember { mutableIntStateOf(0) }
    val detailsItem = remember { mutableStateOf<TrendingHomeItem?>(null) }
    val detailsMetadata = remember { mutableStateOf<MetadataCacheEntity?>(null) }
    val detailsTmdbWins = remember { mutableStateOf(false) }
    // There is one requester for every HomeRow entry, built once. Any row that is drawn therefore
    // already has a target for focus restore, and getValue cannot miss.
    val rowFocus = remember { HomeRow.entries.associateWith { FocusRequester() } }
    val trendingVersionsFocus = remember { FocusRequester() }
    val lastFocused = remember { mutableStateOf<FocusRequester?>(null) }
    // stringResource is only callable during composition, so the text is resolved here and handed
    // to the trending activate handler as a plain string.
    val unavailable = stringResource(R.string.home_trending_unavailable)

    // These holders are keyed only on vm. Lambdas passed in later compositions are not seen by
    // them until the view model changes. The two continue handlers below are keyed on their own
    // callbacks instead.
    val heroClick = remember(vm) { HeroItemClick(onPlayMovie, onPlayEpisode, onPlayChannel, state) }
    val onHeroFocus = remember(vm) { HeroFocusHandler(heroFocused, vm, heroPreviewEngine, onChildFocused, inRows, previewIndex) }
    val onHeroIndexFocus = remember(vm) { HeroIndexFocusHandler(heroPreviewEngine, vm, onChildFocused, previewIndex, inRows, focusedHeroIndex) }
    val activateTrending = remember(vm) { TrendingActivateHandler(vm, onActivateTrending, toast, unavailable) }
    val searchTrending = remember(vm) { TrendingItemClick(vm, onOpenTrendingSearch) }
    val navigateTrending = remember(vm) { TrendingNavigator(vm) }
    val showDetails = remember(vm) { TrendingPreviewHandler(vm, homeScope, detailsMetadata, detailsTmdbWins, detailsItem) }
    val showTrailer = remember(vm) { TrendingPreviewSelector(vm, trailerTitle, trailerVideoKey) }
    val toggleFavorite = remember(vm) { TrendingFavoriteToggler(vm) }
    val setPosterIndex = remember { PosterIndexSetter(posterIndex) }
    val playContinueMovie = remember(onPlayMovie) { ContinueMovieHandler(onPlayMovie) }
    val playContinueEpisode = remember(onPlayEpisode) { ContinueEpisodeHandler(onPlayEpisode) }

    // Reading the value here makes the whole screen recompose on every uiState emission.
    val ui = state.value
    // getOrNull gives null for an empty hero list. loadHomeData and onHeroUserNavigate keep
    // activeHeroIndex inside the list whenever items exist.
    val hero = ui.heroItems.getOrNull(ui.activeHeroIndex)
    // A row is drawn when it has something to show; the sports row has no Home feed here.
    val orderedRows = ui.config.visibleOrder
    // The greeting appears only after loading ends, only when the hero row is configured, and only
    // when no hero items came back. While loading, the hero row is neither drawn nor replaced by
    // the greeting.
    val showHeroFallback = !ui.loading && HomeRow.HERO in orderedRows && ui.heroItems.isEmpty()
    val renderRows = orderedRows.filter { row ->
        when (row) {
            HomeRow.TRENDING -> ui.trendingItems.isNotEmpty()
            HomeRow.HERO -> ui.heroItems.isNotEmpty() || showHeroFallback
            HomeRow.LIVE_SPORTS -> false
            // A live row counts as shown when the list its mode reads from is non-empty. See
            // liveShown.
            HomeRow.RECENT_CHANNELS -> liveShown(ui.config.recentLiveMode, ui.recentLive, ui.recentGuide.channels)
            HomeRow.FAVORITE_CHANNELS -> liveShown(ui.config.favoriteLiveMode, ui.favoriteLive, ui.favoriteGuide.channels)
            HomeRow.FAVORITE_MOVIES -> ui.favoriteMovies.isNotEmpty()
            HomeRow.FAVORITE_SERIES -> ui.favoriteSeries.isNotEmpty()
            HomeRow.CONTINUE_MOVIES -> ui.continueItems.any { it.kind == LauncherContinuationKind.MOVIE }
            HomeRow.CONTINUE_SERIES -> ui.continueItems.any { it.kind == LauncherContinuationKind.EPISODE }
        }
    }
    // This is false when the greeting stands in for the hero, even though HERO is still among the
    // rows drawn.
    val heroVisible = HomeRow.HERO in renderRows && ui.heroItems.isNotEmpty()
    val firstDataRow = renderRows.firstOrNull { it != HomeRow.HERO }
    // The full-bleed case is when the trending banner style is on and trending is the very first
    // row drawn, above any hero.
    val fullBleed = ui.config.trendingStyle == HomeTrendingStyle.HERO && renderRows.firstOrNull() == HomeRow.TRENDING

    LaunchedEffect(previewEnabled) { applyPreviewEnabled(vm, previewEnabled) }
    // Changing the key cancels the previous run. If the body suspends, moving to another card
    // before it finishes drops that pending work.
    LaunchedEffect(focusedHeroIndex.value) {
        heroFocusReset(vm, heroPreviewEngine, focusedHeroIndex, previewIndex)
        delayedPreviewIndex(focusedHeroIndex, previewIndex)
    }
    // This restarts whenever the hero in front, the preview card, the preview permission or the
    // trailer key changes. Opening or closing a trailer therefore re-evaluates the preview.
    LaunchedEffect(hero, previewIndex.value, isPreviewActive.value, trailerVideoKey.value) {
        heroPreviewStart(hero, heroPreviewEngine, vm, isPreviewActive, trailerVideoKey, previewIndex, focusedHeroIndex, lastInteractionMs, state)
    }
    // When the screen leaves composition or the view model changes, stopPreview calls the preview
    // engine's stop. The muted preview does not keep playing after Home is gone.
    DisposableEffect(vm) { onDispose { vm.stopPreview() } }
    LaunchedEffect(fullBleed) { ScrollToTopEffect(fullBleed, listState) }
    // The restore effect enters composition only once loading has ended, so it first runs with the
    // final set of rows. After that it runs again only when either restore flag changes.
    if (!ui.loading) {
        LaunchedEffect(restoreFocus, restoreTrendingSearchFocus) {
            RestoreFocusEffect(
                orderedRows, restoreFocus, onRestored, restoreTrendingSearchFocus, heroVisible, showHeroFallback, firstDataRow,
                trendingVersionsFocus, { rowFocus.getValue(it) }, state, renderRows, listState,
            )
        }
    }

    // The spec gets the hero focus flag and is provided to the LazyColumn below through
    // LocalBringIntoViewSpec. It decides how the list scrolls a newly focused child into view.
    val bringIntoView = remember { HomeBringIntoViewSpec(heroFocused) }
    CompositionLocalProvider(LocalBringIntoViewSpec provides bringIntoView) {
        LazyColumn(
            state = listState,
            modifier = modifier
                .fillMaxSize()
                .onPreviewKeyEvent { lastInteractionMs.longValue = SystemClock.uptimeMillis(); false }
                .onFocusChanged { if (it.hasFocus) onChildFocused() },
            contentPadding = PaddingValues(top = 110.mpx, bottom = 60.mpx),
            verticalArrangement = Arrangement.spacedBy(34.mpx),
        ) {
            // Each row is keyed by its HomeRow. Its list item and remembered state follow it when
            // the order in Settings changes.
            renderRows.forEach { row ->
                item(key = row) {
                    val first = rowFocus.getValue(row)
                    // Any row other than the hero marks that focus is now down in the rows. The
                    // hero focus handlers receive the same inRows holder.
                    val onRowFocus: () -> Unit = { inRows.value = true; onChildFocused() }
                    when (row) {
                        // A null hero here means the hero list is empty. In that case the greeting
                        // takes the row's focus requester in place of the first card.
                        HomeRow.HERO -> if (hero == null) HeroFallback(first, start, onHeroFocus) else Column {
                            HeroBanner(hero, vm, { heroClick(hero) }, onHeroFocus, start)
                            HomeRowHeader(row.displayTitle(), null, start)
                            LazyRow(
                                contentPadding = PaddingValues(start = start, end = 64.mpx),
                                horizontalArrangement = Arrangement.spacedBy(20.mpx),
                            ) {
                                // Only the first card carries the row's requester. Every card
                                // reports its index and focus state, and that report drives
                                // focusedHeroIndex and the preview.
                                itemsIndexed(ui.heroItems) { index, item ->
                                    HeroCard(
                                        item,
                                        onClick = { heroClick(item) },
                                        modifier = (if (index == 0) Modifier.focusRequester(first) else Modifier)
                                            .onFocusChanged { onHeroIndexFocus(index, it.isFocused) },
                                    )
                                }
                            }
                        }
                        // The poster style shows the focused poster's title, so the row gets both
                        // the current posterIndex value and its setter.
                        HomeRow.TRENDING -> TrendingRow(
                            ui.trendingItems, ui.trendingIndex, ui.config.trendingStyle, favoriteMovieIds, favoriteSeriesIds,
                            activateTrending, searchTrending, navigateTrending, showDetails, toggleFavorite, showTrailer, trailerFocus, posterIndex.intValue, setPosterIndex,
                            first, trendingVersionsFocus, start, onRowFocus,
                        )
                        HomeRow.RECENT_CHANNELS, HomeRow.FAVORITE_CHANNELS -> {
                            // Both live rows share one composable. The flag picks the matching
                            // mode from the config, the matching channel list and the matching
                            // guide slice.
                            val recent = row == HomeRow.RECENT_CHANNELS
                            HomeLiveRow(
                                title = row.displayTitle(),
                                mode = if (recent) ui.config.recentLiveMode else ui.config.favoriteLiveMode,
                                channels = if (recent) ui.recentLive else ui.favoriteLive,
                                guide = if (recent) ui.recentGuide else ui.favoriteGuide,
                                onChannelClick = onPlayChannel,
                                onFocus = onRowFocus,
                                firstItemFocusRequester = first,
                                start = start,
                                track = { lastFocused.value = it },
                            )
                        }
                        // The focus callback ignores which poster took focus. Only the row-level
                        // flag and onChildFocused matter here.
                        HomeRow.FAVORITE_MOVIES -> PosterRow(
                            row.displayTitle(), ui.favoriteMovies, MovieIdSelector, MovieNameSelector, MoviePosterSelector,
                            onOpenMovie, first, start, { onRowFocus() },
                        )
                        HomeRow.FAVORITE_SERIES -> PosterRow(
                            row.displayTitle(), ui.favoriteSeries, SeriesIdSelector, SeriesNameSelector, SeriesPosterUrl,
                            onOpenSeries, first, start, { onRowFocus() },
                        )
                        // The row is the movie entries of the continue list. PosterRow uses
                        // targetItemId as the LazyRow key, and Compose requires those keys to be
                        // unique within one row.
                        HomeRow.CONTINUE_MOVIES -> PosterRow(
                            row.displayTitle(), ui.continueItems.filter { it.kind == LauncherContinuationKind.MOVIE },
                            { it.targetItemId }, { it.title }, { it.imageUrl }, playContinueMovie, first, start, { onRowFocus() },
                            progress = ::continueProgress,
                        )
                        HomeRow.CONTINUE_SERIES -> PosterRow(
                            row.displayTitle(), ui.continueItems.filter { it.kind == LauncherContinuationKind.EPISODE },
                            { it.targetItemId }, { listOfNotNull(it.title, it.subtitle).joinToString(" · ") }, { it.imageUrl },
                            playContinueEpisode, first, start, { onRowFocus() },
                            progress = ::continueProgress,
                        )
                        // LIVE_SPORTS is filtered out above, so it never reaches here. The branch
                        // only completes the when.
                        HomeRow.LIVE_SPORTS -> Unit
                    }
                }
            }
        }
    }

    // The dialog lives outside the list and shows while detailsItem is set. Dismissing it clears
    // detailsItem, which removes the dialog on the next composition.
    detailsItem.value?.let { item ->
        TrendingDetails(item, vm, detailsMetadata.value, detailsTmdbWins.value, activateTrending, onDismiss = { detailsItem.value = null })
    }
    // Closing the trailer gives focus back to its button.
    trailerVideoKey.value?.let { key ->
        TrailerPlayer(trailerTitle.value.orEmpty(), listOf(key)) {
            // Clearing the key takes the player out of composition. The focus request is then
            // launched separately, rather than made inside this close callback.
            trailerVideoKey.value = null
            homeScope.launch { requestTrendingTrailerFocus(trailerFocus) }
        }
    }
}

/** The continue-watching row as panel tiles: a movie or episode resumes where it stopped, the last channel plays. */
fun continueTiles(
    items: List<LauncherContinuationItem>,
    onPlayMovie: (Long, Long) -> Unit,
    onPlayEpisode: (Long, Long, Long) -> Unit,
    onPlayChannel: (Long) -> Unit,
): List<HomeTile> = items.map { item ->
    val play: () -> Unit = when (item.kind) {
        // A new handler is built on each press from the passed callbacks. A live entry plays by
        // sourceItemId, not targetItemId.
        LauncherContinuationKind.MOVIE -> { { ContinueMovieHandler(onPlayMovie)(item) } }
        LauncherContinuationKind.EPISODE -> { { ContinueEpisodeHandler(onPlayEpisode)(item) } }
        LauncherContinuationKind.LIVE -> { { onPlayChannel(item.sourceItemId) } }
    }
    // The tile id joins "c", the kind's name and the target id. For example, a movie with target
    // 42 gives "cMOVIE42", so a movie and an episode with the same id stay distinct.
    HomeTile("c${item.kind}${item.targetItemId}", item.title, item.imageUrl, null,
        if (item.kind == LauncherContinuationKind.MOVIE) "movie" else "series", open = play)
}

/**
 * In ON_NOW mode the row depends on the guide's channels, and in any other mode on the plain
 * channel list.
 */
private fun liveShown(mode: HomeLiveRowMode, channels: List<ChannelEntity>, guide: List<ChannelEntity>): Boolean =
    (if (mode == HomeLiveRowMode.ON_NOW) guide else channels).isNotEmpty()

/**
 * A duration of zero or less gives null, which means no progress bar. Otherwise 30000 ms of 120000
 * ms gives 0.25, and a position past the end is clamped to 1.
 */
private fun continueProgress(item: LauncherContinuationItem): Float? =
    item.durationMs.takeIf { it > 0 }?.let { (item.positionMs.toFloat() / it).coerceIn(0f, 1f) }

/** The title in front: its still, its title art or name, where it stopped and its plot. OK plays it. */
@Composable
private fun HeroBanner(hero: HeroItem, vm: HomeViewModel, onClick: () -> Unit, onFocus: (Boolean) -> Unit, start: Dp) {
    // The banner first draws with an empty HomeHeroMetadata. It fills in when the view model
    // returns, and reloads whenever the hero changes.
    val meta by produceState(HomeHeroMetadata(), hero) { value = vm.resolvedHeroMetadata(hero) }
    // The third line differs by kind. A movie with a saved position above 0 shows the resume text.
    // An episode shows its code and title, for example season 2, episode 5 titled "Pilot" gives
    // "S2E5 · Pilot". A live channel shows no line.
    val (title, still, line) = when (hero) {
        is HeroItem.MovieHero -> Triple(
            hero.movie.name, homeStill(meta.backdropUrl, hero.movie.backdropUrl, hero.movie.posterUrl, null),
            hero.positionMs.takeIf { it > 0 }?.let { stringResource(R.string.common_resume) },
        )
        is HeroItem.SeriesHero -> Triple(
            hero.series.name, homeStill(meta.backdropUrl, hero.series.backdropUrl, hero.episode.posterUrl ?: hero.series.posterUrl, null),
            "S${hero.episode.seasonNumber}E${hero.episode.episodeNumber}" + (hero.episode.title?.let { " · $it" } ?: ""),
        )
        is HeroItem.LiveHero -> Triple(hero.channel.name, homeStill(null, null, null, getDisplayLogoUrl(hero.channel)), null)
    }
    StageSurface(
        onClick = onClick,
        radius = StageRadii.Sheet,
        modifier = Modifier
            .padding(start = start, end = 64.mpx, bottom = 22.mpx)
            .fillMaxWidth()
            .height(400.mpx)
            .onFocusChanged { onFocus(it.isFocused) },
        background = Modifier.background(StageColors.Ink.copy(alpha = 0.08f), RoundedCornerShape(StageRadii.Sheet)),
    ) { _ ->
        HomeStillArt(still, Modifier.fillMaxSize())
        // The dark-to-clear gradient sits over the still's left side behind the text. Bottom
        // arrangement stacks the title, line and plot against the lower edge.
        Column(
            Modifier
                .fillMaxSize()
                .background(Brush.horizontalGradient(listOf(Color.Black.copy(alpha = 0.75f), Color.Transparent)))
                .padding(40.mpx),
            verticalArrangement = Arrangement.spacedBy(10.mpx, Alignment.Bottom),
        ) {
            Text(title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, style = stageText(44, 800))
            line?.let { Text(it, color = Color.White.copy(alpha = 0.85f), maxLines = 1, style = stageText(20, 700)) }
            meta.plot?.let {
                Text(it, Modifier.width(760.mpx), color = Color.White.copy(alpha = 0.8f), maxLines = 3, overflow = TextOverflow.Ellipsis, style = stageText(18, 400))
            }
        }
    }
}

/** A hero with nothing to keep watching: a greeting that still takes focus. */
@Composable
private fun HeroFallback(first: FocusRequester, start: Dp, onFocus: (Boolean) -> Unit) {
    // The click does nothing, but the surface can still take focus. That lets restore and the hero
    // focus handler work when there are no hero items.
    StageSurface(
        onClick = {},
        radius = StageRadii.Sheet,
        modifier = Modifier
            .padding(start = start, end = 64.mpx)
            .fillMaxWidth()
            .height(260.mpx)
            .focusRequester(first)
            .onFocusChanged { onFocus(it.isFocused) },
        background = Modifier.background(StageColors.Ink.copy(alpha = 0.08f), RoundedCornerShape(StageRadii.Sheet)),
    ) { _ ->
        Column(Modifier.padding(40.mpx), verticalArrangement = Arrangement.spacedBy(12.mpx)) {
            Text(stringResource(R.string.panel_welcome_to_owntv), color = StageColors.Text, style = stageText(36, 800))
            Text(stringResource(R.string.panel_your_movies_series_and_sports_all_in_one_place), color = StageColors.Muted, style = stageText(18, 400))
        }
    }
}

@Composable
private fun HeroCard(item: HeroItem, onClick: () -> Unit, modifier: Modifier) {
    // Cards pass null for the service backdrop that the banner uses, so they draw only the
    // playlist's own art and never wait on metadata.
    val (title, still) = when (item) {
        is HeroItem.MovieHero -> item.movie.name to homeStill(null, item.movie.backdropUrl, item.movie.posterUrl, null)
        is HeroItem.SeriesHero -> item.series.name to homeStill(null, item.series.backdropUrl, item.episode.posterUrl ?: item.series.posterUrl, null)
        is HeroItem.LiveHero -> item.channel.name to homeStill(null, null, null, getDisplayLogoUrl(item.channel))
    }
    StageSurface(
        onClick = onClick,
        radius = StageRadii.Row,
        modifier = modifier.size(300.mpx, 170.mpx),
        background = Modifier.background(StageColors.Ink.copy(alpha = 0.05f), RoundedCornerShape(StageRadii.Row)),
    ) { _ ->
        HomeStillArt(still, Modifier.fillMaxSize())
        Text(
            title,
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.55f))
                .padding(horizontal = 14.mpx, vertical = 8.mpx),
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = stageText(17, 700),
        )
    }
}

/** A picture fills its box; a channel logo sits in the middle of the plain panel. */
@Composable
private fun HomeStillArt(still: HomeStill, modifier: Modifier) {
    // None draws nothing and leaves the surface's tinted background showing.
    when (still) {
        is HomeStill.Picture -> AsyncImage(still.url, null, modifier, contentScale = ContentScale.Crop)
        is HomeStill.Logo -> Box(modifier, contentAlignment = Alignment.Center) {
            AsyncImage(still.url, null, Modifier.size(220.mpx, 120.mpx), contentScale = ContentScale.Fit)
        }
        HomeStill.None -> Unit
    }
}

/** A titled row of posters; the first takes the row's focus requester. */
@Composable
private fun <T> PosterRow(
    title: String,
    items: List<T>,
    id: (T) -> Long,
    name: (T) -> String,
    poster: (T) -> String?,
    onClick: (T) -> Unit,
    first: FocusRequester,
    start: Dp,
    onFocus: (T) -> Unit,
    progress: (T) -> Float? = { null },
    small: String? = null,
) {
    Column {
        HomeRowHeader(title, small, start)
        LazyRow(
            modifier = Modifier.focusGroup(),
            contentPadding = PaddingValues(start = start, end = 64.mpx),
            horizontalArrangement = Arrangement.spacedBy(20.mpx),
        ) {
            // Items are keyed by id(item), so ids must be unique within one row. Focus stays with
            // its poster when the list changes.
            itemsIndexed(items, key = { _, item -> id(item) }) { index, item ->
                StagePoster(
                    title = name(item),
                    onPlay = { onClick(item) },
                    cardWidth = 180.mpx,
                    posterHeight = 270.mpx,
                    modifier = (if (index == 0) Modifier.focusRequester(first) else Modifier)
                        .onFocusChanged { if (it.isFocused) onFocus(item) },
                    progressFraction = progress(item),
                ) {
                    // A poster URL of null leaves the card's art area empty, with only the title
                    // showing.
                    poster(item)?.let { AsyncImage(it, name(item), Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                }
            }
        }
    }
}

/**
 * The snapshot's service backdrop wins. Otherwise the entity's own backdrop is used, then its
 * poster.
 */
private val TrendingHomeItem.backdrop: String?
    get() = MetadataImages.backdrop(snapshot.backdropPath) ?: when (this) {
        is TrendingHomeItem.Movie -> movie.backdropUrl ?: movie.posterUrl
        is TrendingHomeItem.Series -> series.backdropUrl ?: series.posterUrl
    }

private val TrendingHomeItem.poster: String?
    get() = when (this) {
        is TrendingHomeItem.Movie -> movie.posterUrl
        is TrendingHomeItem.Series -> series.posterUrl
    }

/**
 * The trending titles: a full-width banner of the one in front, paged with Left and Right, with its
 * Trailer (when it has one), Search (other versions), Details and favourite buttons; or, in the poster style, a
 * row of posters.
 */
@Composable
private fun TrendingRow(
    items: List<TrendingHomeItem>,
    index: Int,
    style: HomeTrendingStyle,
    favoriteMovieIds: Set<Long>,
    favoriteSeriesIds: Set<Long>,
    onActivate: (TrendingHomeItem) -> Unit,
    onSearch: (TrendingHomeItem) -> Unit,
    onNavigate: (Int) -> Unit,
    onDetails: (TrendingHomeItem) -> Unit,
    onToggleFavorite: (TrendingHomeItem) -> Unit,
    onTrailer: (TrendingHomeItem) -> Unit,
    trailerFocus: FocusRequester,
    posterIndex: Int,
    setPosterIndex: (Int) -> Unit,
    first: FocusRequester,
    versionsFocus: FocusRequester,
    start: Dp,
    onFocus: () -> Unit,
) {
    // In the poster style, items are wrapped with their position, which serves as both the LazyRow
    // key and the index. Focusing a poster stores that index for the small title and passes the
    // same index to onNavigate.
    if (style == HomeTrendingStyle.POSTERS) {
        // The focused poster's title stands beside the row's name.
        PosterRow(
            stringResource(R.string.home_row_now_trending), items.withIndex().toList(), { it.index.toLong() },
            { it.value.snapshot.localizedTitle }, { it.value.poster }, { onActivate(it.value) }, first, start,
            { setPosterIndex(it.index); onNavigate(it.index); onFocus() },
            small = items.getOrNull(posterIndex)?.snapshot?.localizedTitle,
        )
        return
    }
    // coerceIn throws on an empty range, so this needs a non-empty list. The trending row is only
    // drawn when trendingItems is non-empty.
    val item = items[index.coerceIn(items.indices)]
    val favorite = when (item) {
        is TrendingHomeItem.Movie -> item.movie.id in favoriteMovieIds
        is TrendingHomeItem.Series -> item.series.id in favoriteSeriesIds
    }
    Column(Modifier.padding(start = start, end = 64.mpx), verticalArrangement = Arrangement.spacedBy(16.mpx)) {
        StageSurface(
            onClick = { onActivate(item) },
            radius = StageRadii.Sheet,
            modifier = Modifier
                .fillMaxWidth()
                .height(440.mpx)
                .focusRequester(first)
                .onFocusChanged { if (it.isFocused) onFocus() }
                .onPreviewKeyEvent { e ->
                    val delta = when (e.key) { Key.DirectionRight -> 1; Key.DirectionLeft -> -1; else -> 0 }
                    // Only key-down presses page the banner. The matching key-up is not consumed.
                    if (delta == 0 || e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Left on the first title leaves the banner (to the rail).
                    trendingPagerTarget(index, items.size, delta)?.let { onNavigate(it); true } ?: false
                },
            background = Modifier.background(StageColors.Ink.copy(alpha = 0.08f), RoundedCornerShape(StageRadii.Sheet)),
        ) { _ ->
            item.backdrop?.let { AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f))))
                    .padding(40.mpx),
                verticalArrangement = Arrangement.spacedBy(10.mpx, Alignment.Bottom),
            ) {
                Text(stringResource(R.string.home_row_now_trending), color = Color.White.copy(alpha = 0.8f), style = stageText(18, 700))
                Text(item.snapshot.localizedTitle, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, style = stageText(44, 800))
                // The position is shown counting from 1. For example, index 0 of 7 items reads "1
                // / 7".
                Text("${index + 1} / ${items.size}", color = Color.White.copy(alpha = 0.7f), style = stageText(16, 700))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(14.mpx)) {
            StageButton(stringResource(R.string.home_trending_play), { onActivate(item) }, primary = true)
            // The trailer button and its requester exist only when the title has a trailer key.
            // Closing the trailer hands focus back to this requester.
            if (item.snapshot.trailerKey != null) {
                StageButton(stringResource(R.string.home_trending_trailer), { onTrailer(item) }, Modifier.focusRequester(trailerFocus))
            }
            // The Search button carries the requester that the focus-restore effect gets as
            // trendingVersionsFocus.
            StageButton(stringResource(R.string.common_nav_search), { onSearch(item) }, Modifier.focusRequester(versionsFocus))
            StageButton(stringResource(R.string.movies_details), { onDetails(item) })
            StageButton(
                stringResource(if (favorite) R.string.content_epg_unfavourite else R.string.content_epg_favourite),
                { onToggleFavorite(item) },
            )
        }
    }
}

/** A trending title's details: genres, how many versions the playlists have, and its plot; Play plays it. */
@Composable
private fun TrendingDetails(
    item: TrendingHomeItem,
    vm: HomeViewModel,
    cache: MetadataCacheEntity?,
    tmdbWins: Boolean,
    onActivate: (TrendingHomeItem) -> Unit,
    onDismiss: () -> Unit,
) {
    // The genre line stays hidden until extras load. It reloads when the dialog shows another
    // item.
    val extras by produceState<TrendingExtras?>(null, item) { value = vm.trendingExtras(item) }
    val own = when (item) {
        is TrendingHomeItem.Movie -> item.movie.plot
        is TrendingHomeItem.Series -> item.series.plot
    }
    // When the service wins, its overview is used and the playlist plot is the fallback; otherwise
    // the order is reversed. For example, with no cached entry, either way gives the playlist
    // plot.
    val plot = if (tmdbWins) cache?.overview ?: own else own ?: cache?.overview
    val play = remember { FocusRequester() }
    // Focus goes to Play each time the dialog opens for an item.
    LaunchedEffect(item) { requestTrendingDetailsFocus(play) }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .width(720.mpx)
                .background(StageColors.GlassOff, RoundedCornerShape(StageRadii.Sheet))
                .padding(36.mpx),
            verticalArrangement = Arrangement.spacedBy(14.mpx),
        ) {
            Text(item.snapshot.localizedTitle, color = StageColors.Text, style = stageText(30, 800))
            extras?.let { e ->
                Text(
                    (e.genres + listOfNotNull(e.versions.takeIf { it > 1 }?.let { "×$it" })).joinToString(" · "),
                    color = StageColors.Muted, style = stageText(17, 700),
                )
            }
            plot?.let { Text(it, color = StageColors.Muted, maxLines = 6, overflow = TextOverflow.Ellipsis, style = stageText(17, 400)) }
            Row(horizontalArrangement = Arrangement.spacedBy(14.mpx)) {
                // The dialog is dismissed before the item is activated, so the details state is
                // cleared first.
                StageButton(stringResource(R.string.home_trending_play), { onDismiss(); onActivate(item) }, Modifier.focusRequester(play), primary = true)
                StageButton(stringResource(R.string.common_back), onDismiss)
            }
        }
    }
}

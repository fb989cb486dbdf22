/*
 * Shows the series section as one of two pages, chosen by the view model's selected series: a
 * browser with a category rail and a five-column poster grid, or a detail page with season tabs
 * and episode rows over a dimmed still. All data arrives as SeriesViewModel state flows collected
 * as Compose state, and clicks go back as view-model calls such as selectKey, openSeries,
 * playEpisode and downloadEpisode. Focus is handed across the switch. Opening a series records its
 * id, so after Back the browser scrolls to that tile and focuses it. Returning from the player
 * focuses the played episode, or else the selected season tab.
 */
package tv.own.owntv.features.series

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import tv.own.owntv.ui.components.InAppToastState
import tv.own.owntv.ui.components.enterFocus
import tv.own.owntv.ui.components.longPressMenuGuard
import tv.own.owntv.ui.stage.StageMenuItem
import tv.own.owntv.ui.stage.StagePopup
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StageProgress
import tv.own.owntv.ui.stage.StageRow
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.StageTab
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * The series section: the category rail beside the series of the selected row, or, once a series
 * is open, its seasons and the selected season's episodes. [onPlay] runs after an episode started
 * in the app's own player (the shell goes fullscreen). While not [active] (the player is full screen over it), Back leaves it to the player.
 * [restoreFocus] (Back from the player) gives focus back to the episode that played.
 */
@Composable
fun SeriesScreen(vm: SeriesViewModel, onPlay: () -> Unit, toast: InAppToastState, modifier: Modifier = Modifier, active: Boolean = true, restoreFocus: Boolean = false, onRestored: () -> Unit = {}) {
    val open by vm.selectedSeries.collectAsState()
    // The collected value is copied into a plain val so the null check below smart-casts; a
    // delegated property can't be smart-cast.
    val show = open
    // The series whose page was open: once Back closes it, the list gives focus back to its tile.
    var closed by remember { mutableStateOf<Long?>(null) }
    // The browser gets the last opened series' id as returnTo, and onReturned clears it once that
    // tile has focus, so the return runs once per close.
    if (show == null) SeriesBrowser(vm, modifier, closed) { closed = null } else {
        // Keyed on the id, so opening another series records the new id; the browser reads it only
        // after this branch is left.
        LaunchedEffect(show.id) { closed = show.id }
        // Back handling and focus restore belong to the detail page, so active, restoreFocus and
        // onRestored are passed straight on.
        SeriesDetail(vm, show, onPlay, toast, modifier, active, restoreFocus, onRestored)
    }
}

/**
 * On the left is the rail, where each row shows its count from railCounts or, failing that, from
 * folderCounts. On the right is the paged series of the selected key. When returnTo is set, the
 * browser waits for that series to appear in the loaded pages, scrolls to it, focuses its tile and
 * calls onReturned.
 */
@Composable
private fun SeriesBrowser(vm: SeriesViewModel, modifier: Modifier, returnTo: Long?, onReturned: () -> Unit) {
    // Each flow is collected as state, so any change in the view model recomposes the browser.
    val rail by vm.railItems.collectAsState()
    val selected by vm.selectedKey.collectAsState()
    val counts by vm.railCounts.collectAsState()
    val folderCounts by vm.folderCounts.collectAsState()
    val progress by vm.seriesProgress.collectAsState()
    val posters by vm.cachedPosters.collectAsState()
    // Reading series[i] can return null for an item not yet loaded, and a read near the end also
    // asks the pager for the next page.
    val series = vm.series.collectAsLazyPagingItems()
    // Series without a poster of their own take one from the metadata cache, as movies do.
    LaunchedEffect(series.itemCount) { SeriesPosterFetcher(this, vm)(series.itemSnapshotList.items.filter { it.posterUrl.isNullOrBlank() }) }
    // The grid state is hoisted so the return effect below can scroll it.
    val grid = rememberLazyGridState()
    val returnFocus = remember { FocusRequester() }
    // Keyed on returnTo, so it runs each time the id changes and stops at once when the id is
    // null.
    LaunchedEffect(returnTo) {
        val id = returnTo ?: return@LaunchedEffect
        // snapshotFlow re-reads the loaded snapshot on every change, and first suspends until the
        // series has an index of 0 or more. If the series never loads, the effect waits until it
        // is cancelled.
        grid.scrollToItem(snapshotFlow { series.itemSnapshotList.indexOfFirst { it?.id == id } }.first { it >= 0 })
        // Focus is requested only after the scroll, because the tile holding returnFocus is
        // composed only once it is in view.
        enterFocus(returnFocus)
        // Clears the caller's id, so the rerun of this effect sees null and returns.
        onReturned()
    }
    Row(modifier.fillMaxSize().padding(24.mpx), horizontalArrangement = Arrangement.spacedBy(24.mpx)) {
        // The rail has a fixed width, and the grid takes the rest of the row.
        LazyColumn(Modifier.width(360.mpx), verticalArrangement = Arrangement.spacedBy(6.mpx)) {
            // Keys are the rail key's string form, so rows keep their identity when the rail list
            // is rebuilt.
            items(rail, key = { it.key.toString() }) { item ->
                val count = counts.first[item.key] ?: folderCounts[item.key]
                // A click only changes selectedKey; the view model then builds a new pager for
                // that key.
                StageRow(onClick = { vm.selectKey(item.key) }, height = 56.mpx) { focused ->
                    Text(
                        item.label,
                        modifier = Modifier.weight(1f),
                        color = if (focused || item.key == selected) StageColors.Text else StageColors.Muted,
                        style = stageText(20, if (item.key == selected) 800 else 600),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Nothing is drawn while neither counts map has this key.
                    if (count != null) Text(count.toString(), color = StageColors.Dim, style = stageText(16, 700))
                }
            }
        }
        // Always five columns, whatever the screen width.
        LazyVerticalGrid(
            columns = GridCells.Fixed(5),
            modifier = Modifier.weight(1f),
            state = grid,
            contentPadding = PaddingValues(bottom = 48.mpx),
            horizontalArrangement = Arrangement.spacedBy(18.mpx),
            verticalArrangement = Arrangement.spacedBy(18.mpx),
        ) {
            // Items are indexed by position, without keys. A null entry leaves its cell empty.
            items(series.itemCount) { i ->
                val s = series[i] ?: return@items
                // A series' own poster takes precedence over the cached one. Only the tile for
                // returnTo carries the requester that the return effect focuses.
                SeriesTile(s, s.posterUrl ?: posters[s.id], progress[s.id], { vm.openSeries(s) }, { vm.toggleFavorite(s) },
                    if (s.id == returnTo) Modifier.focusRequester(returnFocus) else Modifier)
            }
        }
    }
}

/** A poster with the series name under it; a long press toggles the favourite. */
@Composable
private fun SeriesTile(s: SeriesEntity, poster: String?, fraction: Float?, onOpen: () -> Unit, onLongPress: () -> Unit, modifier: Modifier) {
    // The surface handles both the click and the long press. Its focused flag is unused, so the
    // tile looks the same focused or not.
    StageSurface(onClick = onOpen, radius = StageRadii.Poster, modifier = modifier, onLongClick = onLongPress) { _ ->
        Column {
            // The image is cropped into a 2:3 box at the tile's full width, so every tile has the
            // same height whatever the image.
            AsyncImage(
                model = poster,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f),
                contentScale = ContentScale.Crop,
            )
            // The flat bar appears only for series present in seriesProgress.
            if (fraction != null) StageProgress(fraction, Modifier.fillMaxWidth(), flat = true)
            Text(
                s.name,
                modifier = Modifier.padding(8.mpx),
                color = StageColors.Text,
                style = stageText(17, 600),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Builds the open series' page: a header with the name and the favourite and order buttons, a row
 * of season tabs, and the selected season's episodes, all over the focused episode's still.
 * Playing picks its start point from saved progress, and a long press opens a one-item download
 * menu.
 */
@Composable
private fun SeriesDetail(vm: SeriesViewModel, show: SeriesEntity, onPlay: () -> Unit, toast: InAppToastState, modifier: Modifier, active: Boolean, restoreFocus: Boolean, onRestored: () -> Unit) {
    // Back closes the series only while active. While the player is over the screen the handler is
    // off, so Back reaches the player.
    BackHandler(active) { vm.closeSeries() }
    val scope = rememberCoroutineScope()
    val seasons by vm.seasons.collectAsState()
    val season by vm.selectedSeason.collectAsState()
    val episodes by vm.seasonEpisodes.collectAsState()
    val order by vm.seriesOrder.collectAsState()
    val meta by vm.episodeMeta.collectAsState()
    val progress by vm.episodeProgress.collectAsState()
    val completed by vm.completedEpisodeIds.collectAsState()
    val favorites by vm.favoriteIds.collectAsState()
    val external by vm.externalPlayerOn.collectAsState()
    val downloads by vm.episodeDownloads.collectAsState()
    // The episode whose menu is open (a long press on its row).
    var menuFor by remember { mutableStateOf<EpisodeEntity?>(null) }
    // Launched on the screen's scope, so the call outlives this recomposition. It resumes from the
    // saved position unless the episode counts as completed. The trailing Unit makes the lambda
    // return Unit instead of the Job.
    val start = { ep: EpisodeEntity ->
        scope.launch {
            val p = progress[ep.id]
            // With durationMs 2_400_000, a position of 2_300_000 is over 95%, so the episode
            // counts as completed and starts at 0. A position of 1_000_000 resumes at 1_000_000.
            val from = if (p != null && !vm.isEpisodeCompleted(p)) p.positionMs else 0L
            // playEpisode returns false when the series or episode row is gone, and the external
            // player plays outside the app. In both cases the shell is not sent fullscreen.
            if (vm.playEpisode(show.id, ep.id, from) && !external) onPlay()
        }
        Unit
    }
    // This requester sits on the selected season's tab. It is used when the series opens and as
    // the fallback after the player.
    val seasonsFocus = remember { FocusRequester() }
    // Back from the player gives focus back to the episode that played (the season's tab when it isn't listed), not to the rail.
    val episodesState = rememberLazyListState()
    val playedFocus = remember { FocusRequester() }
    // The row with this id carries playedFocus. It is set only during a restore, so otherwise no
    // row holds the requester.
    var playedId by remember { mutableStateOf<Long?>(null) }
    LaunchedEffect(restoreFocus) {
        if (!restoreFocus) return@LaunchedEffect
        // i is -1 when nothing is playing or the played episode isn't in the list now shown.
        val i = episodes.indexOfFirst { it.id == vm.playingEpisodeRef?.ep?.id }
        if (i >= 0) {
            playedId = episodes[i].id
            // The scroll composes the row, so its focus requester is attached before enterFocus
            // runs.
            episodesState.scrollToItem(i)
        }
        // If the episode isn't listed, focus goes to the season tab instead.
        enterFocus(if (i >= 0) playedFocus else seasonsFocus)
        // Tells the caller the restore is done, so it can reset restoreFocus.
        onRestored()
    }
    // The focused episode's still (the first episode's until one is focused) is the page's stage,
    // dimmed under its text.
    var stillFor by remember { mutableStateOf<EpisodeEntity?>(null) }
    // With SrcAtop the scrim colour is drawn only over the image's own pixels, which darkens the
    // still without painting outside it.
    val stage = ColorFilter.tint(StageColors.Scrim, BlendMode.SrcAtop)
    Box(modifier.fillMaxSize()) {
        (stillFor ?: episodes.firstOrNull())?.let { ep -> StageEpisodeStill(meta[ep.id], show).invoke(this, stage) }
        // The top padding keeps the header's buttons clear of the clock.
        Column(Modifier.fillMaxSize().padding(start = 48.mpx, top = 128.mpx, end = 48.mpx, bottom = 48.mpx), verticalArrangement = Arrangement.spacedBy(18.mpx)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.mpx)) {
                Text(show.name, modifier = Modifier.weight(1f), color = StageColors.Text, style = stageText(40, 800), maxLines = 1)
                // The label follows favoriteIds, so it changes only when the stored favourite
                // flows back, not on the click itself.
                StageButton(
                    label = stringResource(if (show.id in favorites) R.string.content_epg_unfavourite else R.string.content_epg_favourite),
                    onClick = { vm.toggleFavorite(show) },
                )
                // The label shows the episode direction, but a click flips both directions at
                // once. For example, (false, false) becomes (true, true), showing the last season
                // first and the highest episode first.
                StageButton(label = if (order.episodesDesc) "9 → 1" else "1 → 9", onClick = {
                    vm.setSeriesOrder(SeriesViewModel.SeriesOrder(!order.seasonsDesc, !order.episodesDesc))
                })
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.mpx)) {
                // Season numbers arrive already in the profile's order.
                items(seasons) { n ->
                    // Focus enters the opened series on its selected season, once that tab is laid out (the tabs are
                    // made as the row is measured, which may come frames after the series opens).
                    if (n == season) LaunchedEffect(show.id) { enterFocus(seasonsFocus) }
                    // Only the selected tab holds seasonsFocus.
                    StageTab(
                        text = stringResource(R.string.content_season, n),
                        badge = "",
                        selected = n == season,
                        onClick = SelectSeasonAction(vm, n),
                        modifier = if (n == season) Modifier.focusRequester(seasonsFocus) else Modifier,
                    )
                }
            }
            // This state is shared with the restore effect, which scrolls it to the played
            // episode.
            LazyColumn(state = episodesState, verticalArrangement = Arrangement.spacedBy(8.mpx)) {
                // Rows are keyed by episode id, so they keep their identity when the order flips.
                // A long press stores the episode in menuFor, which opens the menu below.
                items(episodes, key = { it.id }) { ep ->
                    StageRow(onClick = StartEpisodeAction(start, ep), height = 150.mpx, modifier = if (ep.id == playedId) Modifier.focusRequester(playedFocus) else Modifier, onLongClick = OpenEpisodeMenuAction({ menuFor = it }, ep)) { focused ->
                        if (focused) SideEffect { stillFor = ep }
                        // The title falls back to the season and episode numbers, and the plot
                        // falls back to the metadata overview. A focused row sets stillFor after
                        // composition, which swaps the still behind the page.
                        EpisodeItemContent(
                            meta = meta[ep.id],
                            series = show,
                            ep = ep,
                            title = ep.title ?: stringResource(R.string.content_season_episode, ep.seasonNumber, ep.episodeNumber),
                            durationSecs = { it.durationSecs },
                            focused = focused,
                            completed = ep.id in completed,
                            plot = ep.plot ?: meta[ep.id]?.overview,
                            progress = progress[ep.id],
                        )
                    }
                }
            }
        }
    }
    // The menu shows while menuFor is set. Dismissing it or choosing its item clears menuFor.
    menuFor?.let { ep ->
        val alreadyDownloaded = stringResource(R.string.content_already_downloaded)
        // alreadyDownloaded is read above because stringResource is composable and can't be called
        // inside the click lambda.
        StagePopup({ menuFor = null }, ep.title ?: stringResource(R.string.content_season_episode, ep.seasonNumber, ep.episodeNumber), Modifier.longPressMenuGuard()) {
            // An episode already downloaded only shows the message, as a movie does.
            StageMenuItem(stringResource(R.string.content_download), {
                // The menu closes before the action runs.
                menuFor = null
                // An episode already in episodeDownloads only gets a toast; any other episode is
                // queued by the view model.
                if (ep.id in downloads) toast.show(alreadyDownloaded) else vm.downloadEpisode(show, ep)
            })
        }
    }
}

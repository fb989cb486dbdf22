/*
 * Builds a TV home screen from two sources: the active profile's local library, read through DAOs,
 * and a JSON document that panelJson fetches from the panel server. PanelHomeDashboard owns all
 * screen state and passes the MutableState holders into LazyListScope builders. Those builders
 * draw the hero banner, the rails and the status note, and they write the selected and focused
 * tiles back into that state. A revision counter drives reloads: the refresh button and a resume
 * observer bump it, and a LaunchedEffect keyed on it refetches. Picking a tile opens an action
 * dialog, and hub activities launched for a result hand back either a channel to play or a search
 * query. PanelSportsEntry is a separate screen that opens the sports hub as soon as it appears and
 * offers a button to reopen it.
 */
package tv.own.owntv.features.home

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.content.AdultCategoryClassifier
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.dao.resolveExistingProfileId
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.panel.PanelAppAccess
import tv.own.owntv.features.panel.PanelConnection
import tv.own.owntv.features.panel.PanelHubActivity
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.mpx

// Loads a JSON document from the panel server over HTTP on the IO dispatcher.
suspend fun panelJson(path: String): JSONObject = withContext(Dispatchers.IO) {
    // The path is appended to PanelConnection.baseUrl with no separator handling, so callers pass
    // relative paths such as "api/home.php".
    val url = URL(PanelConnection.baseUrl + path)
    val c = (url.openConnection() as HttpURLConnection).apply {
        // The access key header goes on every request, whatever the path.
        setRequestProperty("X-OwnTV-Key", PanelAppAccess.KEY)
        // Timeouts are in milliseconds, so connecting may take at most 7 seconds.
        connectTimeout = 7_000
        // The home endpoint gets a longer read timeout than the others.
        readTimeout = if (path == "api/home.php") 45_000 else 20_000
        // Redirects are not followed, so a 3xx reply fails the status check below and no other
        // location is ever fetched.
        instanceFollowRedirects = false
    }
    try {
        // Any status other than 200 throws IllegalStateException; the finally block still
        // disconnects, and callers catch it as a plain Exception.
        check(c.responseCode == 200)
        val body = c.inputStream.use { input ->
            val out = ByteArrayOutputStream()
            // Reading in 8 KiB chunks lets the size cap be checked before each write rather than
            // after the whole body is buffered.
            val buf = ByteArray(8192)
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                // Responses are capped at 4 MiB.
                check(out.size() + read <= 4 * 1024 * 1024)
                out.write(buf, 0, read)
            }
            // The body is always decoded as UTF-8; any charset in the response headers is ignored.
            out.toString("UTF-8")
        }
        // The JSONObject constructor throws if the body is not a single JSON object, and that also
        // counts as a failed fetch.
        val json = JSONObject(body)
        // For the home endpoint only, a document missing either "movies" or "series" is treated as
        // a failure, so the dashboard shows its error note instead of rails built from a partial
        // reply.
        check(path != "api/home.php" || (json.has("movies") && json.has("series")))
        json
    } finally {
        // Runs on both the success and the failure path, so the connection is released even when a
        // check throws.
        c.disconnect()
    }
}

/* ═══════════════════  Panel-backed home dashboard  ═══════════════════ */

@Composable
fun PanelHomeDashboard(
    onOpenMovie: (MovieEntity) -> Unit,
    onOpenSeries: (SeriesEntity) -> Unit,
    onSearch: (String) -> Unit,
    onChildFocused: () -> Unit,
    start: Dp,
    modifier: Modifier = Modifier,
    onEntryHook: ((() -> Boolean) -> Unit)?,
    continued: List<HomeTile> = emptyList(),
    onPlayChannel: (Long) -> Unit = {},
    onOpenHub: ((String) -> Unit)? = null,
) {
    // Needed to build the hub Intent when no onOpenHub callback is given.
    val context = LocalContext.current
    // A launched activity may hand back a channel to play or a search query.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val channel = r.data?.getLongExtra("channel_id", -1L) ?: -1L
        // Only a positive channel id counts. A missing extra or missing data yields -1, and the
        // code then tries the search extra instead.
        if (channel > 0L) {
            onPlayChannel(channel)
        } else {
            // A blank or absent query is ignored, so cancelling the hub triggers nothing.
            r.data?.getStringExtra("search")?.takeIf { !it.isBlank() }?.let { onSearch(it) }
        }
    }
    // Repositories and DAOs come from Koin and are read only inside the effects below.
    val settings: SettingsRepository = koinInject()
    val sources: SourceDao = koinInject()
    val profiles: ProfileDao = koinInject()
    val movieDao: MovieDao = koinInject()
    val seriesDao: SeriesDao = koinInject()
    val categories: CategoryDao = koinInject()
    val custom: CustomizationStore = koinInject()
    // Starts at -1 until the settings flow emits. The library effect re-reads the flow with
    // first() instead of trusting this value.
    val activeProfile by settings.activeProfileId.collectAsStateWithLifecycle(initialValue = -1L)
    var movies by remember { mutableStateOf(emptyList<MovieEntity>()) }
    var series by remember { mutableStateOf(emptyList<SeriesEntity>()) }
    // These states are kept as holder objects as well as delegated vars, so the list builders and
    // helpers can read and write the same instance.
    val remoteState = remember { mutableStateOf<JSONObject?>(null) }
    var remote by remoteState
    val refreshingState = remember { mutableStateOf(false) }
    var refreshing by refreshingState
    val revisionState = remember { mutableIntStateOf(0) }
    var revision by revisionState
    val lifecycleOwner = LocalLifecycleOwner.current
    // Stays 0 until the first successful fetch, and the resume observer ignores a value of 0.
    val refreshedAtState = remember { mutableLongStateOf(0L) }
    var refreshedAt by refreshedAtState
    // Keyed on the lifecycle owner, so the resume observer is re-registered if the owner changes.
    DisposableEffect(lifecycleOwner) { refreshOnResume(lifecycleOwner, refreshedAtState, revisionState) }
    val selectedTileState = remember { mutableStateOf<HomeTile?>(null) }
    var selectedTile by selectedTileState
    val focusedState = remember { mutableStateOf<HomeTile?>(null) }
    var focused by focusedState
    val panelErrorState = remember { mutableStateOf(false) }
    var panelError by panelErrorState
    // Attached to the refresh button, which is the first focusable item in the column.
    val first = remember { FocusRequester() }
    // Hands the caller a lambda that moves focus onto the refresh button. On dispose it is
    // replaced with one that returns false, so a screen that has left composition is never asked
    // to take focus.
    DisposableEffect(onEntryHook) {
        onEntryHook?.invoke { first.requestFocus() }
        onDispose { onEntryHook?.invoke { false } }
    }

    // Local library rows for the active profile, with hidden categories and items filtered out.
    LaunchedEffect(activeProfile) {
        // Clearing first means the previous profile's rows, and a hero taken from its focused
        // tile, don't linger while the new profile loads.
        movies = emptyList()
        series = emptyList()
        focused = null
        try {
            // A null result from resolveExistingProfileId leaves both rows empty.
            val id = profiles.resolveExistingProfileId(settings.activeProfileId.first()) ?: return@LaunchedEffect
            val ids = sources.sourceIdsForProfile(id)
            // A profile that cannot be found is treated as not a kids profile.
            val kids = profiles.getById(id)?.isKids == true
            // Customizations are taken as a one-time snapshot with first(), so later changes show
            // up only when activeProfile changes and this effect runs again.
            val mc = custom.observe(id, MediaType.MOVIE).first()
            val sc = custom.observe(id, MediaType.SERIES).first()
            // Hidden movie category ids come from AdultCategoryClassifier, given the profile's
            // movie categories, the categories the user hid and the kids flag; series are handled
            // the same way below.
            val mh = AdultCategoryClassifier.hiddenCategoryIds(
                categories.observe(ids, MediaType.MOVIE).first(),
                mc.hiddenCategories,
                kids,
            )
            val sh = AdultCategoryClassifier.hiddenCategoryIds(
                categories.observe(ids, MediaType.SERIES).first(),
                sc.hiddenCategories,
                kids,
            )
            // Up to 100 items are fetched with an empty query, filtered, and then cut to 20. If 90
            // of the 100 are hidden, the row shows only 10 tiles.
            movies = movieDao.searchList("", ids, 100)
                .filter { it.categoryId !in mh && !mc.hiddenItems.containsKey(CustomizeKeys.movie(it)) }
                .take(20)
            series = seriesDao.searchList("", ids, 100)
                .filter { it.categoryId !in sh && !sc.hiddenItems.containsKey(CustomizeKeys.series(it)) }
                .take(20)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that, on a profile switch, the old run stops instead of
            // writing stale rows.
            throw e
        } catch (e: Exception) {
            // Rows stay empty when the library can't be read.
        }
    }

    // Keyed on both revision and activeProfile, so a bump or a profile switch cancels a running
    // fetch and starts a new one.
    LaunchedEffect(revision, activeProfile) {
        // While this is true, the refresh button ignores clicks and shows its busy label.
        refreshing = true
        try {
            // The previous document stays on screen until a new one arrives; a failed fetch keeps
            // it and only raises panelError.
            remote = panelJson("api/home.php")
            panelError = false
            // The timestamp is set only on success, so a failed fetch does not restart the
            // one-minute resume window.
            refreshedAt = System.currentTimeMillis()
        } catch (e: CancellationException) {
            // On cancellation the reset of refreshing below is skipped; the run that caused the
            // cancellation sets it again.
            throw e
        } catch (e: Exception) {
            panelError = true
        }
        refreshing = false
    }

    // The "m" and "s" prefixes keep keys distinct across kinds, so movie 7 and series 7 become
    // "m7" and "s7".
    val localMovies = movies.map { m ->
        HomeTile("m${m.id}", m.name, m.posterUrl, m.backdropUrl, open = { onOpenMovie(m) })
    }
    val localSeries = series.map { s ->
        HomeTile("s${s.id}", s.name, s.posterUrl, s.backdropUrl, "series", open = { onOpenSeries(s) })
    }

    // Tiles are rebuilt from the current remote document on every recomposition, so they follow
    // each successful refresh.
    val popularMovies = tmdbTiles(remoteState, onSearch, "movies")
    val popularSeries = tmdbTiles(remoteState, onSearch, "series")

    // Hero order: the focused tile, then the first popular movie, then a local movie with a
    // backdrop, then one with a poster, then a local series; tiles with blank titles are skipped.
    // With nothing focused and no remote rows, a later local movie that has a backdrop wins over
    // an earlier one that has only a poster.
    val hero = focused?.takeIf { !it.title.isBlank() }
        ?: popularMovies.firstOrNull { !it.title.isBlank() }
        ?: localMovies.firstOrNull { !it.title.isBlank() && !it.backdrop.isNullOrBlank() }
        ?: localMovies.firstOrNull { !it.title.isBlank() && !it.poster.isNullOrBlank() }
        ?: localSeries.firstOrNull { !it.title.isBlank() }

    // The dialog shows while a tile is selected. Dismissing it, or pressing any of its buttons,
    // clears the selection.
    selectedTile?.let { tile ->
        Dialog(onDismissRequest = { selectedTile = null }) {
            TileActions(
                tile = tile,
                onOpenHub = onOpenHub,
                launcher = launcher,
                context = context,
                selectedTile = selectedTileState,
            )
        }
    }

    // hasFocus is true when any descendant holds focus, so the caller hears about focus entering
    // any item of the column.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .onFocusChanged { if (it.hasFocus) onChildFocused() },
        contentPadding = PaddingValues(start = start, top = 110.mpx, end = 44.mpx, bottom = 50.mpx),
        verticalArrangement = Arrangement.spacedBy(26.mpx),
    ) {
        // The builder receives the state holders themselves, so its click and focus handlers
        // update this composable's state.
        panelHomeDashboardItems(
            popularMovies = popularMovies,
            popularSeries = popularSeries,
            continued = continued,
            localMovies = localMovies,
            localSeries = localSeries,
            first = first,
            refreshing = refreshingState,
            revision = revisionState,
            hero = hero,
            selectedTile = selectedTileState,
            focused = focusedState,
            remote = remoteState,
            onOpenHub = onOpenHub,
            launcher = launcher,
            context = context,
            panelError = panelErrorState,
        )
    }
}

/**
 * The caller's callback is used when one is given. Otherwise PanelHubActivity is launched for a
 * result, so its channel or search reply comes back through the launcher.
 */
private fun openHub(
    onOpenHub: ((String) -> Unit)?,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    context: Context,
    mode: String,
) {
    if (onOpenHub != null) onOpenHub(mode)
    else launcher.launch(Intent(context, PanelHubActivity::class.java).putExtra("mode", mode))
}

// Bumps the revision on resume once the last refresh is more than a minute old.
private fun DisposableEffectScope.refreshOnResume(
    lifecycleOwner: LifecycleOwner,
    refreshedAt: MutableLongState,
    revision: MutableIntState,
): DisposableEffectResult {
    // For example, if the last refresh was at time t, resuming at t+90 s (90,000 > 60,000 ms)
    // bumps the revision, while resuming at t+30 s does nothing.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME &&
            refreshedAt.longValue > 0L &&
            System.currentTimeMillis() - refreshedAt.longValue > 60_000L
        ) {
            // The bump restarts the LaunchedEffect keyed on revision, which refetches the home
            // document.
            revision.intValue = revision.intValue + 1
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps it from outliving the dashboard and bumping state
    // nobody reads.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

private fun requestFirstFocus(first: FocusRequester): Boolean =
    runCatching { first.requestFocus() }.isSuccess

// Builds tiles from the remote JSON rows stored under the given key.
private fun tmdbTiles(
    remote: MutableState<JSONObject?>,
    onSearch: (String) -> Unit,
    key: String,
): List<HomeTile> {
    // With no document yet, or no array under the key, the list is empty and the dashboard hides
    // that rail.
    val rows = remote.value?.optJSONArray(key) ?: return emptyList()
    return (0 until rows.length()).map { index ->
        val row = rows.getJSONObject(index)
        // The title falls back to "name" when "title" is blank. Remote rows have no local item, so
        // opening one runs onSearch with that title.
        val title = row.optString("title").ifBlank { row.optString("name") }
        // The key prefix keeps ids distinct across lists and the row index keeps them distinct
        // within one, e.g. "series" + "42" at index 3 gives "series42#3".
        // optInt yields 0 when absent, so year and id become null.
        HomeTile(
            key + row.optString("id") + "#" + index,
            title,
            row.optString("poster"),
            row.optString("backdrop"),
            if (key == "series") "series" else "movie",
            row.optInt("year").takeIf { it > 0 },
            row.optInt("id").takeIf { it > 0 },
            { onSearch(title) },
        )
    }
}

@Composable
private fun TileActions(
    tile: HomeTile,
    onOpenHub: ((String) -> Unit)?,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    context: Context,
    selectedTile: androidx.compose.runtime.MutableState<HomeTile?>,
) {
    // Dialog body with the tile title and three actions, each of which clears selectedTile so the
    // dialog closes.
    Column(
        modifier =
            androidx.compose.ui.Modifier.width(480.dp)
                .background(
                    tv.own.owntv.ui.theme.StageColors.GlassOff,
                    androidx.compose.foundation.shape.RoundedCornerShape(20.dp),
                )
                .padding(28.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp),
    ) {
        androidx.tv.material3.Text(
            tile.title,
            color = tv.own.owntv.ui.theme.StageColors.Text,
            fontSize = 24.sp,
        )
        // The selection is cleared before tile.open() runs, so the dialog is gone even if open
        // navigates away. Local tiles open their movie or series, remote tiles start a search.
        StageButton(
            androidx.compose.ui.res.stringResource(R.string.panel_from_service),
            {
                selectedTile.value = null
                tile.open()
            },
        )
        // Opens the hub with a mode string from PanelStreamLink.route, built from the tile's
        // title, media type, year and id.
        StageButton(
            androidx.compose.ui.res.stringResource(R.string.panel_streams_links),
            {
                selectedTile.value = null
                openHub(
                    onOpenHub,
                    launcher,
                    context,
                    tv.own.owntv.features.panel.PanelStreamLink.route(
                        tile.title, tile.mediaType, tile.year, tile.tmdbId
                    ),
                )
            },
        )
        StageButton(
            androidx.compose.ui.res.stringResource(R.string.panel_choice_cancel),
            { selectedTile.value = null },
        )
    }
}

// Lazy-list item builders for the home dashboard: the refresh button row and the poster
// rails (popular, continue watching and local content).

private fun LazyListScope.refreshButtonItem(
    firstFocusRequester: FocusRequester,
    refreshing: MutableState<Boolean>,
    revision: MutableIntState,
) {
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(12.mpx)) {
            // The label switches to the busy text while a fetch runs.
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
 * The five rail builders differ only in their label. onSelect stores the tile in selectedTile,
 * which opens the dialog; onFocus stores it in focused, which makes it the hero.
 */
private fun LazyListScope.popularMoviesRail(
    popularMovies: List<HomeTile>,
    setSelectedTile: (HomeTile) -> Unit,
    setFocusedTile: (HomeTile) -> Unit,
) {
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

/**
 * Tiles in the local rails open onOpenMovie or onOpenSeries when "from service" is chosen in the
 * dialog.
 */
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

// Poster rail: a title label above a horizontal row of tiles.
@Composable
private fun PosterRail(
    title: String,
    tiles: List<HomeTile>,
    onSelect: (HomeTile) -> Unit,
    onFocus: (HomeTile) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.mpx),
        horizontalAlignment = Alignment.Start,
    ) {
        PanelLabel(title, fontSize = 21.sp)
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(16.mpx),
        ) {
            // Item keys must be unique within a rail, since LazyRow rejects duplicate keys; that
            // is why remote tile keys carry the row index.
            items(tiles.size, key = { tiles[it].key }) { index ->
                PosterRailItem(tiles, index, onSelect, onFocus)
            }
        }
    }
}

/** One poster of a rail: its picture, or its title on a plain panel; OK selects it and focus reports it. */
@Composable
private fun PosterRailItem(
    tiles: List<HomeTile>,
    index: Int,
    onSelect: (HomeTile) -> Unit,
    onFocus: (HomeTile) -> Unit,
) {
    // The tile is read by index from the list passed in, which matches the keyed items above.
    val tile = tiles[index]
    // Each focus change reports the tile upward, so the hero banner follows the poster that has
    // focus.
    StageSurface(
        onClick = { onSelect(tile) },
        radius = 12.dp,
        modifier = Modifier
            .size(180.mpx, 270.mpx)
            .onFocusChanged { if (it.isFocused) onFocus(tile) },
        background = Modifier.background(Color(0xFF17332E), RoundedCornerShape(12.dp)),
    ) { _ ->
        if (!tile.poster.isNullOrBlank()) {
            AsyncImage(model = tile.poster, contentDescription = tile.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            PanelLabel(tile.title, 15.sp, modifier = Modifier.padding(12.mpx))
        }
    }
}

@Composable
fun PanelSportsEntry(
    onSearch: (String) -> Unit,
    onChildFocused: () -> Unit,
    onPlayChannel: (channelId: Long) -> Unit = {},
    onEntryHook: (((() -> Boolean)) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val first = remember { FocusRequester() }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val channelId = result.data?.getLongExtra("channel_id", -1L) ?: -1L
        // Same result handling as the dashboard: a positive channel id plays that channel,
        // otherwise a non-blank search query is passed on.
        if (channelId > 0) onPlayChannel(channelId)
        else result.data?.getStringExtra("search")?.takeIf { it.isNotBlank() }?.let(onSearch)
    }
    // Keyed on Unit, so the sports hub opens once each time this entry enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { context.openSportsHub(launcher) }
    DisposableEffect(onEntryHook) {
        // Lets the caller move focus onto the panel's button; reports whether the request went through.
        onEntryHook?.invoke {
            runCatching { first.requestFocus() }.isSuccess
        }
        onDispose { onEntryHook?.invoke { false } }
    }
    // The column reports focus to the caller whenever any of its children gains it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(80.dp)
            .onFocusChanged { if (it.hasFocus) onChildFocused() },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        PanelLabel(stringResource(R.string.panel_sports_guide), fontSize = 28.sp)
        PanelLabel(
            stringResource(R.string.panel_fixtures_and_channels_from_your_sports_feed),
            fontSize = 16.sp
        )
        // Reopens the hub after the user returns from the first automatic launch; it is also the
        // focus target of the entry hook.
        StageButton(
            stringResource(R.string.panel_open_sports_guide),
            onClick = { context.openSportsHub(launcher) },
            modifier = Modifier.focusRequester(first)
        )
    }
}

private fun Context.openSportsHub(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    // Always uses "sports" mode and always goes through the launcher; unlike openHub, there is no
    // callback path.
    launcher.launch(
        Intent(this, PanelHubActivity::class.java)
            .putExtra("mode", "sports")
    )
}

// Items of the dashboard's lazy column: header, hero banner, tile rows, upcoming sports and a TMDB status note.
private fun LazyListScope.panelHomeDashboardItems(
    popularMovies: List<HomeTile>,
    popularSeries: List<HomeTile>,
    continued: List<HomeTile>,
    localMovies: List<HomeTile>,
    localSeries: List<HomeTile>,
    first: FocusRequester,
    refreshing: MutableState<Boolean>,
    revision: MutableIntState,
    hero: HomeTile?,
    selectedTile: MutableState<HomeTile?>,
    focused: MutableState<HomeTile?>,
    remote: MutableState<JSONObject?>,
    onOpenHub: ((String) -> Unit)?,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    panelError: MutableState<Boolean>,
) {
    // Comes first, so the refresh button is the top focusable row and the target of the entry
    // hook.
    refreshButtonItem(first, refreshing, revision)
    item {
        Box(
            Modifier
                .fillMaxWidth()
                .height(310.mpx)
                .background(Color(0xFF102421), RoundedCornerShape(18.dp)),
        ) {
            // Prefer a non-blank backdrop, otherwise fall back to the poster.
            val image = hero?.backdrop?.takeIf { it.isNotBlank() } ?: hero?.poster
            // With no usable image, only the box background and the text overlay are drawn.
            if (!image.isNullOrBlank()) {
                AsyncImage(
                    model = image,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The overlay fills the banner and pins its text to the bottom edge over the image.
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Color(0x99030D0B))
                    .padding(30.mpx),
                verticalArrangement = Arrangement.Bottom,
            ) {
                // With no hero, a welcome title and tagline replace the tile's title.
                PanelLabel(if (hero == null) stringResource(R.string.panel_welcome_to_owntv) else hero.title, 28.sp)
                Spacer(Modifier.height(12.mpx))
                PanelLabel(
                    stringResource(
                        if (hero == null) {
                            R.string.panel_your_movies_series_and_sports_all_in_one_place
                        } else {
                            R.string.panel_discover_your_next_watch
                        },
                    ),
                    15.sp,
                )
                // The explore button appears only when there is a hero, and it opens the same
                // action dialog as selecting a tile.
                hero?.let { tile ->
                    StageButton(
                        stringResource(R.string.panel_explore_title),
                        { selectedTile.value = tile },
                        fontSize = 19,
                    )
                }
            }
        }
    }
    // Empty rails are skipped. The order is popular movies, popular series, continue watching,
    // sports, local movies, then local series.
    if (popularMovies.isNotEmpty()) {
        popularMoviesRail(popularMovies, { selectedTile.value = it }, { focused.value = it })
    }
    if (popularSeries.isNotEmpty()) {
        popularSeriesRail(popularSeries, { selectedTile.value = it }, { focused.value = it })
    }
    if (continued.isNotEmpty()) {
        continueWatchingRail(continued, { selectedTile.value = it }, { focused.value = it })
    }
    // Read from the current remote document; null when no document is loaded or it has no "sports"
    // array.
    val sports = remote.value?.optJSONArray("sports")
    item {
        PanelLabel(stringResource(R.string.panel_upcoming_sports), 21.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.mpx)) {
            // Each event card opens the hub in sports mode; with no events, a single button does
            // the same.
            if (sports != null && sports.length() > 0) {
                items(sports.length()) { i ->
                    val e = sports.getJSONObject(i)
                    StageSurface(
                        { openHub(onOpenHub, launcher, context, "sports") },
                        12.dp,
                        Modifier
                            .width(400.mpx)
                            .background(Color(0xFF17332E), RoundedCornerShape(12.dp)),
                    ) { _ ->
                        Column(Modifier.padding(20.mpx)) {
                            // optString returns "" for missing fields, so an event with no teams
                            // still renders as " vs ".
                            PanelLabel(e.optString("league"), 12.sp)
                            PanelLabel(e.optString("home") + " vs " + e.optString("away"), 17.sp)
                            // Date and time are shown as received with a fixed UTC suffix; nothing
                            // is converted to local time.
                            PanelLabel(e.optString("date") + "  " + e.optString("time") + " UTC", 12.sp)
                        }
                    }
                }
            } else {
                item {
                    StageButton(
                        stringResource(R.string.panel_open_sports_guide),
                        { openHub(onOpenHub, launcher, context, "sports") },
                        fontSize = 19,
                    )
                }
            }
        }
    }
    if (localMovies.isNotEmpty()) {
        localMoviesRail(localMovies, { selectedTile.value = it }, { focused.value = it })
    }
    if (localSeries.isNotEmpty()) {
        localSeriesRail(localSeries, { selectedTile.value = it }, { focused.value = it })
    }
    item {
        // Status note: panel failure first, then TMDB errors, then a disabled TMDB, else the default hint.
        PanelLabel(
            stringResource(
                when {
                    panelError.value -> R.string.panel_home_extras_are_unavailable_refresh_to_try_again
                    // optBoolean defaults to false, so this message appears only when the document
                    // sets the flag to true.
                    remote.value?.optBoolean("tmdb_error") == true ->
                        R.string.panel_tmdb_could_not_be_reached_check_tmdb_in_the_panel
                    // With no document, the safe call yields null rather than false, so the
                    // default hint shows; with a document that lacks the key, optBoolean gives
                    // false and the enable-TMDB message shows.
                    remote.value?.optBoolean("tmdb_enabled") == false ->
                        R.string.panel_enable_tmdb_in_the_panel_to_add_popular_movie_and_series_rows
                    else -> R.string.panel_tmdb_discovery_titles_open_a_search_in_your_own_sources_this_prod
                },
            ),
            12.sp,
            Color(0xFF9EBBB4),
        )
    }
}

/**
 * Thin Text wrapper with a default size and colour and no line limit unless one is given.
 */
@Composable private fun PanelLabel(text: String, fontSize: TextUnit = 18.sp, color: androidx.compose.ui.graphics.Color = Color(0xFFEDF7F4), maxLines: Int = Int.MAX_VALUE, modifier: Modifier = Modifier) = Text(text, modifier, color, fontSize, maxLines = maxLines)

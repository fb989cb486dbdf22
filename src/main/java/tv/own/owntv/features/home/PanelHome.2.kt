package tv.own.owntv.features.home

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import org.koin.compose.koinInject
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
import tv.own.owntv.ui.theme.mpx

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
    val context = LocalContext.current
    // A launched activity may hand back a channel to play or a search query.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val channel = r.data?.getLongExtra("channel_id", -1L) ?: -1L
        // Only positive channel ids play. The search extra is read only when no channel came back,
        // and a blank search is ignored.
        if (channel > 0L) {
            onPlayChannel(channel)
        } else {
            r.data?.getStringExtra("search")?.takeIf { !it.isBlank() }?.let { onSearch(it) }
        }
    }
    val settings: SettingsRepository = koinInject()
    val sources: SourceDao = koinInject()
    val profiles: ProfileDao = koinInject()
    val movieDao: MovieDao = koinInject()
    val seriesDao: SeriesDao = koinInject()
    val categories: CategoryDao = koinInject()
    val custom: CustomizationStore = koinInject()
    val activeProfile by settings.activeProfileId.collectAsStateWithLifecycle(initialValue = -1L)
    var movies by remember { mutableStateOf(emptyList<MovieEntity>()) }
    var series by remember { mutableStateOf(emptyList<SeriesEntity>()) }
    var remote by remember { mutableStateOf<JSONObject?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    var revision by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    var refreshedAt by remember { mutableLongStateOf(0L) }
    // Resume triggers a panel refetch only after one has succeeded (refreshedAt > 0). The first
    // resume after composition therefore doesn't repeat the initial fetch, and after a failure,
    // resume doesn't retry.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && refreshedAt > 0L) revision++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    var selectedTile by remember { mutableStateOf<HomeTile?>(null) }
    var focused by remember { mutableStateOf<HomeTile?>(null) }
    var panelError by remember { mutableStateOf(false) }
    val first = remember { FocusRequester() }
    // The caller gets a callback that moves focus to the first row. On dispose it is replaced with
    // one that returns false, so the caller stops requesting focus on a requester that has left
    // composition.
    DisposableEffect(onEntryHook) {
        onEntryHook?.invoke { first.requestFocus() }
        onDispose { onEntryHook?.invoke { false } }
    }

    // Local library rows for the active profile, with hidden categories and items filtered out.
    LaunchedEffect(activeProfile) {
        // Clear the previous profile's rows and focused tile before loading, so they don't stay on
        // screen while the new profile loads, or if it can't be resolved.
        movies = emptyList()
        series = emptyList()
        focused = null
        try {
            // The profile id is read fresh from settings rather than from the collected state,
            // whose initial value is -1. If no existing profile resolves, the rows stay empty.
            val id = profiles.resolveExistingProfileId(settings.activeProfileId.first()) ?: return@LaunchedEffect
            val ids = sources.sourceIdsForProfile(id)
            val kids = profiles.getById(id)?.isKids == true
            val mc = custom.observe(id, MediaType.MOVIE).first()
            val sc = custom.observe(id, MediaType.SERIES).first()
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
            // Fetch 100 and filter before keeping 20, so hidden categories and items don't shrink
            // the row. If 30 of the 100 are hidden, 70 remain and 20 are shown.
            movies = movieDao.searchList("", ids, 100)
                .filter { it.categoryId !in mh && !mc.hiddenItems.containsKey(CustomizeKeys.movie(it)) }
                .take(20)
            series = seriesDao.searchList("", ids, 100)
                .filter { it.categoryId !in sh && !sc.hiddenItems.containsKey(CustomizeKeys.series(it)) }
                .take(20)
        } catch (e: CancellationException) {
            // Rethrow cancellation so a profile change stops this load instead of it being
            // swallowed as a read failure.
            throw e
        } catch (e: Exception) {
            // Rows stay empty when the library can't be read.
        }
    }

    LaunchedEffect(revision, activeProfile) {
        refreshing = true
        try {
            // On failure, remote keeps the last successful JSON and only panelError is set.
            remote = panelJson("api/home.php")
            panelError = false
            // Set only on success; this is what enables refetching on resume.
            refreshedAt = System.currentTimeMillis()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            panelError = true
        }
        refreshing = false
    }

    // The "m", "s" and "t" prefixes keep tile ids distinct across local movies, local series and
    // panel rows.
    val localMovies = movies.map { m ->
        HomeTile("m${m.id}", m.name, m.posterUrl, m.backdropUrl, onClick = { onOpenMovie(m) })
    }
    val localSeries = series.map { s ->
        HomeTile("s${s.id}", s.name, s.posterUrl, s.backdropUrl, "series", onClick = { onOpenSeries(s) })
    }

    /** Tiles from the remote panel map under [kind]; clicking one searches for its title. */
    fun tmdb(kind: String): List<HomeTile> {
        // Without panel JSON, or without an array under kind, the row is empty.
        val items = remote?.optJSONArray(kind) ?: return emptyList()
        return (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            val title = item.optString("title")
            // The id combines kind and index, for example "tmovies3". Skipped non-object entries
            // keep their index, so ids stay unique. A missing title becomes an empty string.
            HomeTile(
                "t$kind$index",
                title,
                item.optString("poster").ifBlank { null },
                item.optString("backdrop").ifBlank { null },
                onClick = { onSearch(title) },
            )
        }
    }

    val popularMovies = tmdb("movies")
    val popularSeries = tmdb("series")

    // The hero is the focused tile first. Otherwise it falls back to the first titled panel movie,
    // a local movie with a backdrop, one with a poster, then a local series. It is null when none
    // of these has a title.
    val hero = focused?.takeIf { !it.title.isBlank() }
        ?: popularMovies.firstOrNull { !it.title.isBlank() }
        ?: localMovies.firstOrNull { !it.title.isBlank() && !it.backdrop.isNullOrBlank() }
        ?: localMovies.firstOrNull { !it.title.isBlank() && !it.poster.isNullOrBlank() }
        ?: localSeries.firstOrNull { !it.title.isBlank() }

    selectedTile?.let { tile ->
        Dialog(onDismissRequest = { selectedTile = null }) {
            HomePosterDialog(
                tile = tile,
                onMore = onOpenHub,
                launcher = launcher,
                context = context,
                onDismiss = { selectedTile = null },
            )
        }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .onFocusChanged { if (it.hasFocus) onChildFocused() },
        contentPadding = PaddingValues(start = start, top = 110.mpx, end = 44.mpx, bottom = 50.mpx),
        verticalArrangement = Arrangement.spacedBy(26.mpx),
    ) {
        PanelHomeRows(
            scope = this,
            popularMovies = popularMovies,
            popularSeries = popularSeries,
            continued = continued,
            localMovies = localMovies,
            localSeries = localSeries,
            first = first,
            refreshing = refreshing,
            onRefresh = { revision++ },
            hero = hero,
            onSelect = { selectedTile = it },
            onFocus = { focused = it },
            remote = remote,
            onOpenHub = onOpenHub,
            launcher = launcher,
            context = context,
            panelError = panelError,
        )
    }
}

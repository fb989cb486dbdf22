/*
 * Draws the More hub's pages as Compose screens for TV: settings, favourites, history, error log
 * and about. Favourites, history and about read the view model's state flows with
 * collectAsStateWithLifecycle, while the error log reads its entries itself on the IO dispatcher.
 * Each page that takes registerEntry gives its host a callback that moves focus to the page's
 * first element and reports whether that worked; it returns false when the request throws. Clicks
 * go out through the callbacks passed in, except history removal, which calls the view model
 * directly.
 */
package tv.own.owntv.features.more

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import tv.own.owntv.R
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.shell.components.HistoryScope
import tv.own.owntv.player.PlaybackErrorLog
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageGroupItem
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** The number of entries in the playback error log. */
internal suspend fun countErrorLogs(context: Context): Int = coroutineScope { PlaybackLogCounter(context)(this) }

// The settings groups the page lists, in the settings hub's order (the index is the group key).
private val settingsGroups = listOf(
    SettingsGroupCard(OwnTVIcon.PLAYLIST, R.string.settings_playlists, R.string.settings_line_playlists, null),
    SettingsGroupCard(OwnTVIcon.LAYERS, R.string.settings_customize_title, R.string.settings_line_customize, null),
    SettingsGroupCard(OwnTVIcon.HOME, R.string.settings_home_screen, R.string.settings_line_home, null),
    SettingsGroupCard(OwnTVIcon.LIST, R.string.settings_browsing_lists, R.string.settings_line_browsing, null),
    SettingsGroupCard(OwnTVIcon.MENU, R.string.settings_content_menus_title, R.string.settings_line_content_menus, null),
    SettingsGroupCard(OwnTVIcon.PANEL_WIDTH, R.string.settings_guide_width, R.string.settings_line_guide_width, null),
    SettingsGroupCard(OwnTVIcon.WEATHER, R.string.settings_title_date_time_weather, R.string.settings_line_clock_weather, null),
    SettingsGroupCard(OwnTVIcon.PIP, R.string.settings_mini_player, R.string.settings_line_mini, null),
    SettingsGroupCard(OwnTVIcon.DNS, R.string.settings_dns, R.string.settings_line_dns, null),
    SettingsGroupCard(OwnTVIcon.LANGUAGE, R.string.settings_language, R.string.settings_language_system_default_description, null),
    SettingsGroupCard(OwnTVIcon.INFO, R.string.settings_metadata, R.string.settings_line_metadata, null),
    SettingsGroupCard(OwnTVIcon.PERSON, R.string.settings_open_subtitles, R.string.settings_line_open_subtitles, null),
)

/** The Settings section: a search field that opens the settings search, then one row per settings group. */
@Composable
internal fun SettingsPage(pageTarget: FocusRequester, pinnedCount: Int, onOpenGroup: (Int) -> Unit, onSearch: () -> Unit) {
    // focusGroup makes the whole page one focus group, so directional focus search stays among its
    // children first.
    Column(Modifier.fillMaxSize().focusGroup(), verticalArrangement = Arrangement.spacedBy(10.mpx)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The header row holds the title and, while nothing is pinned, the pin hint pushed to
            // the trailing end.
            Text(stringResource(R.string.common_nav_settings), color = StageColors.Text, style = stageText(30, 800))
            // The pin hint shows until something is pinned.
            if (pinnedCount == 0) PageHeadContent()
        }
        // The search field carries pageTarget, so when the host requests that requester, focus
        // lands here. A click calls onSearch.
        StageSurface(onSearch, 16.mpx, Modifier.fillMaxWidth().height(56.mpx).focusRequester(pageTarget),
            background = Modifier.background(StageColors.ControlFill, RoundedCornerShape(16.mpx)), contentAlignment = Alignment.CenterStart) {
            // The content receives the focused flag and switches the icon and label colours with
            // it.
            StageSurfaceContent(it)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.mpx)) {
            // The row index is the group key handed to onOpenGroup, so reordering settingsGroups
            // changes which key each row sends.
            items(settingsGroups.size) { i ->
                val group = settingsGroups[i]
                // The row shows the group's name with its summary as the value line; a click opens
                // the group at index i.
                StageGroupItem(stringResource(group.nameRes), group.icon, { onOpenGroup(i) }, value = stringResource(group.summaryRes))
            }
        }
    }
}

/** The Favourites section: the favourite channels (with what airs now), movies and series, filtered by type. */
@Composable
internal fun FavouritesPage(
    vm: MoreCountsViewModel,
    registerEntry: (() -> Boolean) -> Unit,
    onPlayChannel: (Long) -> Unit,
    onPlayMovie: (Long) -> Unit,
    onOpenSeries: (Long) -> Unit,
) {
    // Collects only while the lifecycle is at least STARTED, and shows the view model's current
    // lists at once.
    val lists by vm.favouriteLists.collectAsStateWithLifecycle()
    // rememberSaveable keeps the chosen filter across recreation; it starts at ALL.
    var filter by rememberSaveable { mutableStateOf(FavFilter.ALL) }
    val first = remember { FocusRequester() }
    // Runs once each time the page enters composition. It bumps the reload counter so what is on
    // now is read again, then registers the entry-focus callback.
    LaunchedEffect(Unit) {
        vm.refreshFavourites()
        // A requestFocus that throws, for example before the requester is attached, is reported as
        // false instead of crashing.
        registerEntry { runCatching { first.requestFocus() }.getOrDefault(false) }
    }
    Column(Modifier.fillMaxSize().focusGroup(), verticalArrangement = Arrangement.spacedBy(10.mpx)) {
        // Entry focus goes to the filter row, and within it to its first chip.
        Row(Modifier.focusRequester(first).focusGroup(), horizontalArrangement = Arrangement.spacedBy(8.mpx)) {
            FavFilter.entries.forEach { f ->
                val label = when (f) {
                    FavFilter.ALL -> stringResource(R.string.content_category_favorites)
                    FavFilter.LIVE -> stringResource(R.string.common_nav_live_tv)
                    FavFilter.MOVIES -> stringResource(R.string.common_nav_movies)
                    FavFilter.SERIES -> stringResource(R.string.common_nav_series)
                }
                // A chip is bright when it is focused or when it is the active filter, otherwise
                // dim; a click only changes the filter.
                StageSurface({ filter = f }, 14.mpx, Modifier.height(44.mpx), contentAlignment = Alignment.Center) { focused ->
                    Text(label, color = if (focused || filter == f) StageColors.Text else StageColors.Dim, style = stageText(17, 700),
                        modifier = Modifier.padding(horizontal = 16.mpx))
                }
            }
        }
        // ALL shows the three groups one after another: channels, then movies, then series.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.mpx)) {
            // LazyColumn keys must be unique, so the c, m and s prefixes keep a channel, a movie
            // and a series with the same id apart.
            if (filter == FavFilter.ALL || filter == FavFilter.LIVE) items(lists.live, key = { "c${it.id}" }) { c ->
                StageGroupItem(c.name, OwnTVIcon.LIVE_TV, { onPlayChannel(c.id) }, value = lists.onNow[c.id]?.now?.title)
            }
            if (filter == FavFilter.ALL || filter == FavFilter.MOVIES) items(lists.movies, key = { "m${it.id}" }) { m ->
                StageGroupItem(m.name, OwnTVIcon.MOVIES, { onPlayMovie(m.id) })
            }
            if (filter == FavFilter.ALL || filter == FavFilter.SERIES) items(lists.series, key = { "s${it.id}" }) { s ->
                StageGroupItem(s.name, OwnTVIcon.SERIES, { onOpenSeries(s.id) })
            }
        }
    }
}

/** The History section: what the profile watched, newest first, each with play and remove; and clearing one kind of it, or all. */
@Composable
internal fun HistoryPage(
    vm: MoreCountsViewModel,
    registerEntry: (() -> Boolean) -> Unit,
    onClear: (Long, HistoryScope) -> Unit,
    onPlayChannel: (Long) -> Unit,
    onPlayMovie: (Long, Long) -> Unit,
    onPlayEpisode: (Long, Long, Long) -> Unit,
    onOpenSeries: (Long) -> Unit,
) {
    // Rebuilt from the view model's state every time the flow emits.
    val lists by vm.historyLists.collectAsStateWithLifecycle()
    // The three lists are merged and sorted again so the types interleave by time; this runs on
    // every recomposition.
    val entries = (lists.live + lists.movies + lists.series).sortedByDescending { it.watchedAt }
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) { registerEntry { runCatching { first.requestFocus() }.getOrDefault(false) } }
    // Chooses the target by type. A movie resumes at positionMs, which is 0 when no progress was
    // saved.
    val play: (HistoryEntry) -> Unit = { e ->
        when (e.type) {
            MediaType.LIVE -> onPlayChannel(e.id)
            MediaType.MOVIE -> onPlayMovie(e.id, e.positionMs)
            // A series resumes its last episode, or opens when none was started.
            else -> e.episodeId?.let { onPlayEpisode(e.id, it, e.positionMs) } ?: onOpenSeries(e.id)
        }
    }
    Column(Modifier.fillMaxSize().focusGroup(), verticalArrangement = Arrangement.spacedBy(10.mpx)) {
        // Whether the scope choices are shown. remember keeps it only while the page stays
        // composed, so it starts closed on each visit.
        var choosing by remember { mutableStateOf(false) }
        // The Clear row toggles the scope rows and is the page's entry focus target. Picking a
        // scope first moves focus back here, closes the choice and calls onClear only when
        // profileId is known.
        StageGroupItem(stringResource(R.string.common_clear), OwnTVIcon.DELETE, { choosing = !choosing }, Modifier.focusRequester(first))
        // Clear asks which history goes: live, movies, series or all of it.
        if (choosing) HistoryScope.entries.forEach { scope ->
            StageGroupItem(stringResource(scope.labelRes), OwnTVIcon.DELETE, { runCatching { first.requestFocus() }; choosing = false; vm.profileId?.let { onClear(it, scope) } })
        }
        // The entries list follows the Clear row and its scope choices.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.mpx)) {
            // The key joins type and id, so a channel and a movie with the same id stay distinct.
            items(entries, key = { "${it.type}:${it.id}" }) { e ->
                val actions = listOf(
                    RowAction(stringResource(R.string.common_resume), OwnTVIcon.PLAY, HistoryEntryPlayAction(play, e)),
                    RowAction(stringResource(R.string.common_delete), OwnTVIcon.DELETE) { vm.removeFromHistory(e) },
                )
                // Each row shows the tile and progress on the left, and the title and actions on
                // the right.
                Row(horizontalArrangement = Arrangement.spacedBy(16.mpx), verticalAlignment = Alignment.CenterVertically) {
                    Column {
                        HistoryEntryTile(e)
                        HistoryEntryProgress(e)
                    }
                    // weight(1f) gives the title column all the remaining width, so long titles
                    // ellipsize on one line.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.mpx)) {
                        Text(e.title, color = StageColors.Text, style = stageText(20, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.mpx)) {
                            // Resume and Delete each get their own focusable surface; the icon and
                            // text brighten only while that surface is focused.
                            actions.forEach { a ->
                                StageSurface(a.onClick, 12.mpx, Modifier.height(40.mpx), contentAlignment = Alignment.Center) { focused ->
                                    Row(Modifier.padding(horizontal = 14.mpx), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.mpx)) {
                                        OwnTVIcon(a.icon, if (focused) StageColors.Text else StageColors.Dim, Modifier.height(18.mpx))
                                        Text(a.text, color = if (focused) StageColors.Text else StageColors.Dim, style = stageText(15, 600))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The Error log section: the playback error log's entries, newest first. */
@Composable
internal fun ErrorLogPage(registerEntry: (() -> Boolean) -> Unit, onChanged: () -> Unit) {
    val context = LocalContext.current
    // Starts as an empty list and then holds the log read on the IO dispatcher. asReversed puts
    // the newest entries first.
    val entries by produceState(emptyList<String>()) { value = withContext(Dispatchers.IO) { PlaybackErrorLog.read(context).asReversed() } }
    val first = remember { FocusRequester() }
    // Runs on entry and again whenever the read list differs from the previous one, so the hub's
    // count is refreshed once the real entries arrive.
    LaunchedEffect(entries) {
        // The hub's count follows what the page read.
        onChanged()
        registerEntry { runCatching { first.requestFocus() }.getOrDefault(false) }
    }
    // The list itself takes the focus requester, so entry focus lands on the scrollable log.
    LazyColumn(Modifier.fillMaxSize().focusRequester(first).focusGroup(), verticalArrangement = Arrangement.spacedBy(6.mpx)) {
        items(entries) { line -> Text(line, color = StageColors.Muted, style = stageText(15, 500)) }
    }
}

/** The About section: the app's version, and a way to the settings group it names. */
@Composable
internal fun AboutPage(vm: MoreCountsViewModel, pageTarget: FocusRequester, onOpenSettings: () -> Unit) {
    // The active profile's playlist count; it starts at 0 until the sources are known.
    val playlists by vm.playlistCount.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().focusGroup(), verticalArrangement = Arrangement.spacedBy(10.mpx)) {
        Text(stringResource(R.string.settings_about), color = StageColors.Text, style = stageText(30, 800))
        // The value line joins the fixed version text with the playlist count. The row carries
        // pageTarget for entry focus and opens the settings on click.
        StageGroupItem("OwnTV", OwnTVIcon.INFO, onOpenSettings, Modifier.focusRequester(pageTarget), value = "5.2.1-share.9 · $playlists")
    }
}

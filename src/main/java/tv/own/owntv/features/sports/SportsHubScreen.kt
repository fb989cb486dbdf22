/*
 * Renders the sports hub from the view model's hub state. The screen shows a title with rebuild
 * status, then tabs for today, tomorrow, calendar and leagues, then a row of sport chips. Below
 * those it shows either the day's filtered and ranked matches beside what the playlist shows now,
 * or one of two panes. SportsHubScreen keeps the chip, tomorrow and pane choices as UI state and
 * derives the match list again on every recomposition. HubMatchRow draws each match on both the
 * day list and the calendar pane. CalendarPane and LeaguesPane read SportsCalendar months and
 * observe the repository under their own Demand. One FocusRequester is attached either to the
 * Today tab or to the last opened match's row, and the entry effect asks it for focus.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.sports.CalendarMonth
import tv.own.owntv.core.sports.CalendarStatus
import tv.own.owntv.core.sports.Demand
import tv.own.owntv.core.sports.LeagueCards
import tv.own.owntv.core.sports.MatchNotifications
import tv.own.owntv.core.sports.SportsBoard
import tv.own.owntv.core.sports.SportsCalendar
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageRow
import tv.own.owntv.ui.stage.StageTab
import tv.own.owntv.ui.stage.StageTag
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * The sports hub: a chip per followed sport (and My teams), today's or tomorrow's scoreboard of the
 * followed leagues, and what the playlist's channels show of sport right now; or the followed
 * leagues' month calendar, or a card per followed league.
 */
@Composable
fun SportsHubScreen(
    vm: SportsViewModel,
    onOpenMatch: (Match?) -> Unit,
    onPlayChannel: (ChannelEntity, List<ChannelEntity>) -> Unit,
    onChildFocused: () -> Unit,
    onEntryHook: (() -> Boolean) -> Unit,
    contentStart: Dp,
    modifier: Modifier = Modifier,
    lastMatchKey: String? = null,
    onOpenLeague: (String) -> Unit,
) {
    // Read on each recomposition; sports, chips and matches below are recomputed from this
    // snapshot rather than remembered.
    val state = vm.hub.collectAsStateWithLifecycle().value
    val config = state.config
    // Lives outside this composition, so the picked chip outlasts the screen; every chip click
    // writes it back.
    val playback = koinInject<SportsPlayback>()
    // The chip picked last comes back when the hub does, as after a match and the Player.
    var chip by remember { mutableStateOf(playback.hubChip as? HubChip) }
    // Unlike the chip, this resets to today whenever the screen leaves composition.
    var tomorrow by remember { mutableStateOf(false) }
    // Under the tabs: the day's scores (null), the month calendar or the followed leagues' cards.
    var pane by remember { mutableStateOf<Demand?>(null) }
    // Attached to exactly one node: the last opened match's row when it is still listed, otherwise
    // the Today tab.
    val entryFocus = remember { FocusRequester() }
    // The shell asks the hub to take focus on entry; the last opened match, else the first tab.
    LaunchedEffect(Unit) {
        // Hands the shell a callback it can call later; it reports whether requestFocus worked.
        // runCatching turns the exception from a requester that is not attached (such as a row
        // scrolled out of the lazy list) into false.
        onEntryHook { runCatching { entryFocus.requestFocus() }.isSuccess }
        // The short wait lets the first frames attach the requester before the hub claims focus
        // itself; a failure here is ignored.
        delay(60)
        runCatching { entryFocus.requestFocus() }
    }
    val ctx = LocalContext.current
    // With allSports the chips cover every catalog sport in the config's order; otherwise they
    // cover only the followed sports.
    val sports = if (config.allSports) config.orderSports(SportsCatalog.sports) else vm.followedSports(config)
    // My teams comes first and only when at least one team is followed. For example, one team plus
    // sports football and tennis gives MyTeams, One(football), One(tennis).
    val chips = (if (config.teams.isNotEmpty()) listOf<HubChip>(HubChip.MyTeams) else emptyList()) + sports.map { HubChip.One(it) }
    // A set, so the per-match team check is a hash lookup.
    val teamIds = config.teams.map { it.id }.toSet()
    // A map of match lists; its keys are dropped by the flatten below.
    val day = if (tomorrow) state.board.tomorrow else state.board.today
    // A chip kept from before whose sport is no longer followed filters nothing.
    val shownChip = chip?.takeIf { it in chips }
    // The same match key can appear under more than one entry, so distinctBy keeps the first of
    // each. Then come the league selection (empty means all), the chip filter, and a sort by sport
    // rank, league rank, live before not live (false sorts first) and start time.
    val matches = day.values.flatten().distinctBy { it.key }
        .filter { state.selectedLeagues.isEmpty() || it.feed in state.selectedLeagues }
        .filter { m ->
            when (val c = shownChip) {
                // No chip lit: every sport passes.
                null -> true
                // Kept when either competitor is a followed team.
                HubChip.MyTeams -> m.competitors.any { it.team.id in teamIds }
                is HubChip.One -> m.sport == c.sport
            }
        }
        .sortedWith(compareBy({ config.rankOf(it.sport, it.feed).first }, { config.rankOf(it.sport, it.feed).second }, { !it.isLive }, { it.startMs }))
    // Null when there is no last match or it is filtered out of this day, which sends entry focus
    // to the Today tab instead.
    val focusMatch = lastMatchKey?.takeIf { k -> matches.any { it.key == k } }

    // Focus anywhere inside the hub is reported to the shell through onChildFocused.
    Column(
        modifier
            .fillMaxSize()
            .padding(top = 39.mpx, start = contentStart, end = 60.mpx)
            .onFocusChanged { if (it.hasFocus) onChildFocused() },
    ) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(21.mpx)) {
            Text(stringResource(R.string.sports_title), style = stageText(48, 800), color = StageColors.Text, maxLines = 1)
            // Rebuilding wins over the last-updated time; with neither, the status text is empty.
            val status = when {
                state.rebuilding -> stringResource(R.string.sports_rebuilding)
                state.board.rebuiltAt != null -> stringResource(R.string.sports_last_updated, timeText(state.board.rebuiltAt))
                else -> ""
            }
            Text(status, style = stageText(19, 400), color = StageColors.Muted, maxLines = 1, modifier = Modifier.padding(bottom = 9.mpx))
        }
        Row(
            Modifier.padding(top = 18.mpx).focusGroup(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.mpx),
        ) {
            // Lit only on today's scoreboard; picking it also leaves the calendar or leagues pane.
            StageTab(stringResource(R.string.content_epg_today), "", pane == null && !tomorrow, { pane = null; tomorrow = false },
                if (focusMatch == null) Modifier.focusRequester(entryFocus) else Modifier)
            StageTab(stringResource(R.string.sports_tomorrow), "", pane == null && tomorrow, { pane = null; tomorrow = true })
            StageTab(stringResource(R.string.sports_tab_calendar), "", pane == Demand.Calendar, { pane = Demand.Calendar })
            StageTab(stringResource(R.string.sports_tab_leagues), "", pane == Demand.Leagues, { pane = Demand.Leagues })
            // Starts a rebuild in the view model; the status above shows rebuilding while
            // state.rebuilding is set.
            SportsChip(stringResource(R.string.sports_refresh_data_now), selected = false, icon = OwnTVIcon.REFRESH) { vm.rebuild() }
        }
        LazyRow(
            Modifier.padding(top = 12.mpx).focusGroup(),
            horizontalArrangement = Arrangement.spacedBy(8.mpx),
        ) {
            items(chips.size) { i ->
                val c = chips[i]
                val label = when (c) {
                    HubChip.MyTeams -> stringResource(R.string.sports_my_teams)
                    is HubChip.One -> sportEmoji(c.sport) + " " + sportLabel(c.sport)
                }
                // OK on the lit chip shows every sport again.
                SportsChip(label, selected = chip == c) { chip = if (chip == c) null else c; playback.hubChip = chip }
            }
        }
        // The sport chip filters only the day's matches; neither pane reads it.
        when (pane) {
            Demand.Calendar -> CalendarPane(vm, config, onOpenMatch)
            Demand.Leagues -> LeaguesPane(vm, config, onOpenLeague)
            else -> {}
        }
        // The day list takes weight 1f; the on-now column beside it has a fixed 600 width when
        // shown.
        if (pane == null) Row(
            Modifier.fillMaxSize().padding(top = 21.mpx),
            horizontalArrangement = Arrangement.spacedBy(42.mpx),
        ) {
            LazyColumn(
                Modifier.weight(1f).fillMaxSize().focusGroup(),
                contentPadding = PaddingValues(bottom = 60.mpx),
            ) {
                // The empty hint is its own item, and the league loop below then adds nothing.
                if (matches.isEmpty()) item {
                    Text(stringResource(R.string.sports_no_matches), style = stageText(21, 600), color = StageColors.Muted,
                        modifier = Modifier.padding(18.mpx))
                }
                // One heading per league, in the order the sort put its first match.
                matches.groupBy { it.feed }.forEach { (feed, list) ->
                    item(key = "league:$feed") {
                        // Falls back to the raw feed key when leagueName gives null.
                        Text(
                            leagueName(list.first()) ?: feed, style = stageText(19, 800), color = StageColors.Muted,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 18.mpx, top = 12.mpx, bottom = 6.mpx),
                        )
                    }
                    // Keyed by match key, which distinctBy made unique; LazyColumn throws on
                    // repeated keys. The league headers use a separate league: prefix, which
                    // groupBy keeps unique.
                    items(list.size, key = { list[it].key }) { i ->
                        val m = list[i]
                        // The reminder lookup builds the key the same way as stored reminders:
                        // start time plus the match's pair text.
                        val reminded = SportsViewModel.reminderKey(m.startMs, MatchNotifications.pair(ctx, m)) in state.reminders
                        // Only the row whose key equals focusMatch carries the entry requester.
                        HubMatchRow(
                            m, config.spoilerFree, reminded, onClick = { onOpenMatch(m) },
                            modifier = if (m.key == focusMatch) Modifier.focusRequester(entryFocus) else Modifier,
                        )
                    }
                }
            }
            // What the playlist's channels show of sport now; OK plays the first channel.
            if (state.hasPlaylist && state.onNow.isNotEmpty()) {
                // Shown only with a playlist and something on now; otherwise the day list fills
                // the width.
                LazyColumn(Modifier.width(600.mpx).fillMaxSize().focusGroup(), contentPadding = PaddingValues(bottom = 60.mpx)) {
                    item {
                        Text(stringResource(R.string.home_row_on_now), style = stageText(25.5f, 800), color = StageColors.Text,
                            modifier = Modifier.padding(start = 18.mpx, bottom = 9.mpx))
                    }
                    // onNow is grouped by sport, and each group's rows carry that sport's tag.
                    state.onNow.forEach { (sport, items) ->
                        items(items.size) { i ->
                            val item = items[i]
                            // OK does nothing when the item has no channel; otherwise it plays the
                            // first channel with the item's full list passed alongside.
                            StageRow({ item.channels.firstOrNull()?.let { onPlayChannel(it, item.channels) } }, 72.mpx, Modifier.fillMaxWidth()) {
                                Column(Modifier.weight(1f)) {
                                    Text(item.title, style = stageText(20, 700), color = StageColors.Text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(
                                        item.channels.joinToString(", ") { it.name }, style = stageText(16, 400), color = StageColors.Muted,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                StageTag(guideSportLabel(sport))
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One match on the hub: time or live clock, the fixture or score, and its state. */
@Composable
private fun HubMatchRow(m: Match, spoilerFree: Boolean, reminded: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    StageRow(onClick, 84.mpx, modifier.fillMaxWidth()) {
        Box(Modifier.width(96.mpx)) {
            // A live match shows its clock, a match before start shows its kick-off time, and any
            // other state shows its status text.
            if (m.isLive) LiveMark(clockText(m))
            else Text(
                if (m.state == MatchState.PRE) timeText(m.startMs) else m.statusText,
                style = stageText(19, 700), color = StageColors.Muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Crest(m.home?.team, 36)
        // Spoiler-free mode shows the pairing instead of the score in every state, just as a match
        // before start does.
        Text(
            if (m.state == MatchState.PRE || spoilerFree) MatchNotifications.pair(ctx, m) else MatchNotifications.scoreLine(ctx, m),
            style = stageText(20, 700), color = StageColors.Text, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Crest(m.away?.team, 36)
        // When m.off is set, the status is added as a tag on top of whatever the left column
        // shows.
        if (m.off) StageTag(m.statusText)
        // The calendar pane always passes false, so this tag appears only on the day list.
        if (reminded) StageTag(stringResource(R.string.sports_reminder_set), stageAccent.accent)
    }
}

/** This month and the next of the leagues [keys] from the calendar, as they load. */
@Composable
internal fun calendarMonths(keys: Set<String>): List<CalendarMonth> {
    val calendar = koinInject<SportsCalendar>()
    // Keyed on keys only, so the two months are fixed when the flows are built and do not roll
    // over while the key set stays the same.
    return remember(keys) {
        val now = YearMonth.now()
        // combine emits only after both months have emitted; until then the caller sees
        // emptyList().
        combine(calendar.month(keys, now), calendar.month(keys, now.plusMonths(1))) { a, b -> listOf(a, b) }
    }.collectAsStateWithLifecycle(emptyList()).value
}

/** The followed leagues' month, day by day; the calendar's demand keeps their live scores fresh. */
@Composable
private fun CalendarPane(vm: SportsViewModel, config: SportsConfig, onOpenMatch: (Match?) -> Unit) {
    val calendar = koinInject<SportsCalendar>()
    val locale = LocalConfiguration.current.locales[0]
    // Starts at the current month; the arrow chips move it one month at a time with no bounds.
    var month by remember { mutableStateOf(YearMonth.now()) }
    val keys = config.followedLeagues()
    // Rebuilt when month or keys change. The repository's values are dropped: it only keeps the
    // Calendar demand observed while the pane is shown, and each of its emissions re-emits the
    // month.
    val shown = remember(month, keys) {
        calendar.month(keys, month).combine(vm.repository.observe(Demand.Calendar)) { m, _ -> m }
    }.collectAsStateWithLifecycle(null).value
    Column(Modifier.padding(top = 21.mpx)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.mpx)) {
            SportsChip(stringResource(R.string.sports_previous_month), selected = false) { month = month.minusMonths(1) }
            // LLLL is the stand-alone month name, suited to a heading.
            Text(month.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale)), style = stageText(25.5f, 800), color = StageColors.Text, maxLines = 1)
            SportsChip(stringResource(R.string.sports_next_month), selected = false) { month = month.plusMonths(1) }
        }
        LazyColumn(Modifier.fillMaxSize().focusGroup(), contentPadding = PaddingValues(top = 12.mpx, bottom = 60.mpx)) {
            // Null means no month has arrived yet. An empty month still Loading also shows the
            // loading text; any other empty month shows no matches.
            if (shown == null || shown.days.isEmpty()) item {
                Text(
                    stringResource(if (shown == null || shown.status == CalendarStatus.Loading) R.string.sports_loading_month else R.string.sports_no_matches),
                    style = stageText(21, 600), color = StageColors.Muted, modifier = Modifier.padding(18.mpx),
                )
            }
            // Each day gets a header keyed by its date string, followed by that day's matches
            // keyed by match key.
            shown?.days?.forEach { (day, list) ->
                item(key = day.toString()) {
                    Text(
                        day.format(DateTimeFormatter.ofPattern("EEEE d MMMM", locale)), style = stageText(19, 800), color = StageColors.Muted,
                        maxLines = 1, modifier = Modifier.padding(start = 18.mpx, top = 12.mpx, bottom = 6.mpx),
                    )
                }
                items(list.size, key = { list[it].key }) { i ->
                    HubMatchRow(list[i], config.spoilerFree, false, onClick = { onOpenMatch(list[i]) })
                }
            }
        }
    }
}

/** A card per followed league: its leader and points, and its next match from the board and the calendar; OK opens the league. */
@Composable
private fun LeaguesPane(vm: SportsViewModel, config: SportsConfig, onOpenLeague: (String) -> Unit) {
    val ctx = LocalContext.current
    // Resolved once and reused in both card lines.
    val sep = stringResource(R.string.content_epg_bits_separator)
    val points = stringResource(R.string.sports_table_points)
    val keys = config.followedLeagues()
    // remember has no keys, so the flow is created once for this pane; SportsBoard() is shown
    // until its first emission.
    val board = remember { vm.repository.observe(Demand.Leagues) }.collectAsStateWithLifecycle(SportsBoard()).value
    // This month and the next, which the card uses for the next match.
    val months = calendarMonths(keys)
    // Keys the catalog does not know are dropped, so they get no card.
    val leagues = keys.mapNotNull { SportsCatalog.league(it) }
    LazyColumn(Modifier.fillMaxSize().padding(top = 21.mpx).focusGroup(), contentPadding = PaddingValues(bottom = 60.mpx)) {
        // Each card is built during composition with the current time, so it changes only when the
        // item recomposes, for example on a new board or months.
        items(leagues.size, key = { leagues[it].key }) { i ->
            val card = LeagueCards.card(leagues[i], board, months, System.currentTimeMillis())
            StageRow({ onOpenLeague(card.league.key) }, 84.mpx, Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f)) {
                    Text(card.league.name, style = stageText(20, 700), color = StageColors.Text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Without a leader the second line is left out. Points are added only when
                    // known, so a leader with 42 points reads as the name, the separator, then 42
                    // and the points label.
                    card.leader?.let { leader ->
                        Text(
                            listOfNotNull(leader.name, card.leaderPoints?.let { "$it $points" }).joinToString(sep),
                            style = stageText(18, 400), color = StageColors.Muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // When dayOf returns null the day part is left out, leaving just the time.
                card.next?.let { next ->
                    Text(
                        stringResource(R.string.sports_next_match) + sep + MatchNotifications.pair(ctx, next) + sep +
                            (dayOf(next.startMs, LocalConfiguration.current.locales[0])?.let { "$it " } ?: "") + timeText(next.startMs),
                        style = stageText(18, 600), color = StageColors.Muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

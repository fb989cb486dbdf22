/*
 * Draws the detail page of one match from the sports view model's match page state. The page has a
 * header with crests, the pairing or score and a status line, then a row of actions, the channels
 * found for the match and tabbed summary lines. The page comes from vm.matchPage and the playing
 * channel from the live view model, and nothing is drawn while the page is null. Channel rows
 * report plays and long presses to the view model before passing the channel and the whole shown
 * list to onPlay. The chosen tab is local UI state, and tabContent builds each tab's body as lazy
 * items drawn by Line.
 */
package tv.own.owntv.features.sports

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.sports.MatchNotifications
import tv.own.owntv.core.sports.WatchWindow
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.core.sports.model.MatchSummary
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StageTab
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Private to this file; entries keep declaration order, TIMELINE first.
 */
private enum class MatchTab { TIMELINE, STATS, LINEUPS, TABLE, FORM, BROADCASTS }

/**
 * One match: its score and state, the channels that show it (found on request, played on OK,
 * remembered on a long press), and its summary in tabs. Back leaves the match.
 */
@Composable
fun SportsMatchScreen(
    vm: SportsViewModel,
    liveVm: LiveViewModel,
    onPlay: (ChannelEntity, List<ChannelEntity>) -> Unit,
    onOpenFilters: () -> Unit,
    onOpenLeague: (Match) -> Unit,
    onAddPlaylist: () -> Unit,
    onReturnToChannel: () -> Unit,
    contentStart: Dp,
    modifier: Modifier = Modifier,
    active: Boolean = true,
) {
    // Registered before the null return below, so Back leaves the match even while the page is not
    // loaded yet; with active false the handler is off.
    BackHandler(active) { onReturnToChannel() }
    // A null page draws nothing; every value below assumes a loaded page.
    val page = vm.matchPage.collectAsStateWithLifecycle().value ?: return
    // The channel now playing, compared by id with each row so that row can be marked as playing.
    val playing = liveVm.selected.collectAsStateWithLifecycle().value
    val m = page.match
    val ctx = LocalContext.current
    // Starts at TIMELINE and has no key, so the chosen tab survives a change of match while this
    // screen stays in composition.
    var tab by remember { mutableStateOf(MatchTab.TIMELINE) }
    val firstAction = remember { FocusRequester() }
    // Runs again only when the match key changes. The short delay lets the action row compose
    // before focus is requested, and runCatching absorbs the failure when no button carries
    // firstAction, as in the else branch below.
    LaunchedEffect(m.key) { delay(60); runCatching { firstAction.requestFocus() } }
    // The channel options left after the page's list filters; the rows, the reminder and onPlay
    // all use this same list.
    val shown = page.list.shown

    Column(modifier.fillMaxSize().padding(top = 39.mpx, start = contentStart, end = 60.mpx)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(21.mpx)) {
            Crest(m.home?.team, 72)
            Column(Modifier.weight(1f)) {
                // Before kickoff, or with spoiler-free mode on, only the pairing is shown, so no
                // score is visible.
                Text(
                    if (m.state == MatchState.PRE || page.config.spoilerFree) MatchNotifications.pair(ctx, m)
                    else MatchNotifications.scoreLine(ctx, m),
                    style = stageText(42, 800), color = StageColors.Text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // A live match shows its running clock, an upcoming one its start time, and any
                // other state the match's status text.
                val state = when {
                    m.isLive -> clockText(m)
                    m.state == MatchState.PRE -> timeText(m.startMs)
                    else -> m.statusText
                }
                // Null parts drop out, so a match without a subtitle or venue still gets one line
                // joined by the separator string.
                Text(
                    listOfNotNull(leagueName(m), m.subtitle, state, m.venue).joinToString(stringResource(R.string.content_epg_bits_separator)),
                    style = stageText(20, 400), color = StageColors.Muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Crest(m.away?.team, 72)
        }
        Row(
            Modifier.padding(top = 18.mpx).focusGroup(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.mpx),
        ) {
            // Whichever first action appears takes this requester, so the focus requested on
            // arrival lands on it.
            val first = Modifier.focusRequester(firstAction)
            // At most one of these shows. Without a playlist it offers to add one, before any
            // search it offers the search, and once channels are shown it offers the filters;
            // otherwise there is no first action.
            when {
                !page.hasPlaylist -> StageButton(stringResource(R.string.sports_add_playlist), onAddPlaylist, first, OwnTVIcon.PLAYLIST, primary = true)
                page.search == ChannelSearch.NotSearched ->
                    StageButton(stringResource(R.string.sports_find_channels), vm::findChannels, first, OwnTVIcon.SEARCH, primary = true)
                shown.isNotEmpty() -> StageButton(stringResource(R.string.sports_filter_title), onOpenFilters, first, OwnTVIcon.SORT)
                else -> Unit
            }
            // A reminder is offered only before kickoff and passes the shown channels along with
            // the match.
            if (m.state == MatchState.PRE) StageButton(stringResource(R.string.sports_remind), { vm.remind(m, shown) }, icon = OwnTVIcon.BELL)
            // The league button appears only when the match has a league name.
            leagueName(m)?.let { StageButton(it, { onOpenLeague(m) }, icon = OwnTVIcon.LIST) }
        }
        Row(Modifier.fillMaxSize().padding(top = 21.mpx), horizontalArrangement = Arrangement.spacedBy(42.mpx)) {
            // Fixed-width channel column; focusGroup groups its rows for D-pad traversal.
            LazyColumn(Modifier.width(780.mpx).fillMaxSize().focusGroup(), contentPadding = PaddingValues(bottom = 60.mpx)) {
                // The note above the rows: a search in progress, a finished search with nothing
                // shown, or a closed window that either ended or opens later.
                val note = when (val s = page.search) {
                    ChannelSearch.Checking, ChannelSearch.Searching -> R.string.sports_searching
                    is ChannelSearch.Found -> if (shown.isEmpty()) R.string.sports_no_channels else null
                    is ChannelSearch.Closed -> if (s.window is WatchWindow.Ended) R.string.sports_match_ended else R.string.sports_opens_later
                    ChannelSearch.NotSearched -> null
                }
                if (note != null) item { Text(stringResource(note), style = stageText(20, 600), color = StageColors.Muted, modifier = Modifier.padding(18.mpx)) }
                // Rows are keyed by channel id, so each channel must appear only once in shown.
                items(shown.size, key = { shown[it].channel.id }) { i ->
                    val opt = shown[i]
                    // On OK the play is first recorded with the view model, then the channel and
                    // the ids-ordered shown list go to onPlay; a long press only remembers the
                    // channel.
                    ChannelRow(
                        opt, m,
                        onClick = {
                            vm.playedFrom(m, shown, opt.channel)
                            onPlay(opt.channel, shown.map { it.channel })
                        },
                        onLongClick = { vm.rememberChannel(m, opt.channel) },
                        modifier = Modifier.fillMaxWidth(),
                        playing = playing?.id == opt.channel.id,
                    )
                }
            }
            // The right side: the tab strip and the lines of the selected tab.
            Column(Modifier.weight(1f)) {
                Row(Modifier.focusGroup(), horizontalArrangement = Arrangement.spacedBy(8.mpx)) {
                    // Tabs appear in enum order; choosing one only changes the local tab state,
                    // which rebuilds the list below.
                    MatchTab.entries.forEach { t ->
                        StageTab(stringResource(t.label), "", tab == t, { tab = t })
                    }
                }
                LazyColumn(Modifier.fillMaxSize().padding(top = 12.mpx), contentPadding = PaddingValues(bottom = 60.mpx)) {
                    // The summary may be null while it loads; the summary tabs then show no lines.
                    tabContent(tab, page, m, page.summary)
                }
            }
        }
    }
}

/**
 * Maps each tab to the string resource of its label.
 */
private val MatchTab.label: Int
    get() = when (this) {
        MatchTab.TIMELINE -> R.string.sports_tab_timeline
        MatchTab.STATS -> R.string.sports_tab_stats
        MatchTab.LINEUPS -> R.string.sports_tab_lineups
        MatchTab.TABLE -> R.string.sports_tab_table
        MatchTab.FORM -> R.string.sports_tab_form
        MatchTab.BROADCASTS -> R.string.sports_tab_broadcasts
    }

/** The lines of one tab; a summary not loaded yet leaves the summary tabs empty. */
private fun LazyListScope.tabContent(tab: MatchTab, page: MatchPageState, m: Match, summary: MatchSummary?) {
    // Each branch adds lazy items, and a null section adds none, so that tab stays empty.
    when (tab) {
        MatchTab.TIMELINE -> summary?.timeline?.let { events ->
            // Spoiler-free hides the events, which would give the score away.
            if (!page.config.spoilerFree) items(events.size) { i ->
                val e = events[i]
                // The event's team is matched to a competitor by id; an unknown team gives an
                // empty side, which the blank filter below drops.
                val side = m.competitors.firstOrNull { it.team.id == e.teamId }?.team?.abbreviation.orEmpty()
                // Example: kind RED_CARD becomes "RED CARD", then side, players and text follow,
                // joined by a middle dot; an empty players list joins to blank and is removed.
                Line(e.minute, listOfNotNull(e.kind.name.replace('_', ' '), side, e.players.joinToString(", "), e.text).filter { it.isNotBlank() }.joinToString(" · "))
            }
        }
        // The home value sits in the lead column, and the label followed by the away value forms
        // the text.
        MatchTab.STATS -> summary?.stats?.let { stats -> items(stats.size) { i -> stats[i].let { Line(it.home, "${it.label}  ${it.away}") } } }
        // For each team there is a header line with the team name and formation, using the raw
        // team id when no competitor matches. One line follows per starter, with the jersey as
        // lead and name · position as text.
        MatchTab.LINEUPS -> summary?.lineups?.forEach { l ->
            val team = m.competitors.firstOrNull { it.team.id == l.teamId }?.team?.name ?: l.teamId
            item { Line(team, l.formation.orEmpty()) }
            items(l.starters.size) { i -> l.starters[i].let { Line(it.jersey.orEmpty(), listOfNotNull(it.name, it.position).joinToString(" · ")) } }
        }
        // The table comes from page.standings rather than the summary, so it can fill while the
        // summary is absent; each group gets its own header.
        MatchTab.TABLE -> page.standings?.groups?.forEach { g ->
            item { StandingsHeader() }
            // Rows for the configured teams and for both competitors of this match are
            // highlighted.
            val follows = page.config.teams.map { it.id }.toSet() + m.competitors.map { it.team.id }
            items(g.rows.size) { i -> StandingsLine(g.rows[i], g.rows[i].team.id in follows) }
        }
        // For each team, one line strings all results together, then one line per game gives the
        // result, opponent and score.
        MatchTab.FORM -> summary?.form?.forEach { (teamId, games) ->
            val team = m.competitors.firstOrNull { it.team.id == teamId }?.team?.name ?: teamId
            item { Line(team, games.joinToString(" ") { it.result }) }
            items(games.size) { i -> games[i].let { Line(it.result, "${it.opponent}  ${it.score}") } }
        }
        // Broadcasts come from the match itself, so this tab fills even without a summary; a
        // missing market leaves the lead blank.
        MatchTab.BROADCASTS -> items(m.broadcasts.size) { i -> m.broadcasts[i].let { Line(it.market.orEmpty(), it.name) } }
    }
}

/**
 * One row of a tab: a muted lead column 120 wide on a single line, and text of up to two lines cut
 * with an ellipsis.
 */
@Composable
private fun Line(lead: String, text: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.mpx, vertical = 7.mpx), horizontalArrangement = Arrangement.spacedBy(16.mpx)) {
        Text(lead, style = stageText(19, 700), color = StageColors.Muted, maxLines = 1, modifier = Modifier.width(120.mpx))
        Text(text, style = stageText(19, 500), color = StageColors.Text, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

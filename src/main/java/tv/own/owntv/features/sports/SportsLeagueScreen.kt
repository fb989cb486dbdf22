/*
 * Renders a league page for the sports stage from the view model's leaguePage flow: a header with
 * the league name, its sport and a follow chip, a row of three tabs, and a body that changes with
 * the selected tab. The tab choice is local state; TABLE shows the standings beside the page's own
 * matches, while FIXTURES and RESULTS merge page matches with month data from calendarMonths, drop
 * duplicates by key, filter by match state and sort by start time. Each match row shows a live
 * mark or a day, then either the team pairing or a score line, depending on state and the config's
 * spoilerFree flag. Back pops the page only while active is true.
 */
package tv.own.owntv.features.sports

import androidx.activity.compose.BackHandler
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.own.owntv.R
import tv.own.owntv.core.sports.MatchNotifications
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageRow
import tv.own.owntv.ui.stage.StageTab
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** League page in a stage: standings table and the league's matches. */
@Composable
fun SportsLeagueScreen(
    vm: SportsViewModel,
    onMatch: (Match) -> Unit,
    onBack: () -> Unit,
    contentStart: Dp,
    modifier: Modifier = Modifier,
    active: Boolean = true,
) {
    // Back pops the league page.
    BackHandler(active) { onBack() }
    // Nothing is drawn until leaguePage holds a page. The early return comes after BackHandler is
    // registered, so back still works while the page is null.
    val page = vm.leaguePage.collectAsStateWithLifecycle().value ?: return
    // The catalog may not know the key. In that case the title falls back to the raw leagueKey and
    // the sport label is left out.
    val league = SportsCatalog.league(page.leagueKey)
    // This uses plain remember, not rememberSaveable, so each time the screen enters composition
    // it opens on TABLE.
    var tab by remember { mutableStateOf(LeagueTab.TABLE) }
    val tabFocus = remember { FocusRequester() }
    // Land focus on the first tab on entry.
    LaunchedEffect(Unit) {
        // Waits briefly after the first composition before moving focus to the TABLE tab.
        // runCatching keeps a failed requestFocus from escaping the effect.
        delay(60)
        runCatching { tabFocus.requestFocus() }
    }
    val sep = stringResource(R.string.content_epg_bits_separator)
    // Fixtures and results reach past this matchday: the league's month and the next, from the calendar.
    val months = calendarMonths(setOf(page.leagueKey))
    // These are the team ids from the page's config. The standings use them to highlight rows; a
    // Set makes the check for each row a lookup.
    val following = page.config.teams.map { it.id }.toSet()
    Column(
        modifier
            .fillMaxSize()
            .padding(top = 39.mpx, start = contentStart, end = 60.mpx),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(21.mpx)) {
            Column {
                Text(
                    text = league?.name ?: page.leagueKey,
                    style = stageText(48, weight = 800),
                    color = StageColors.Text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(0.mpx)) {
                    Text(
                        text = stringResource(R.string.sports_title),
                        style = stageText(21, weight = 600),
                        color = stageAccent.accent,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    league?.sport?.let { s ->
                        Text(
                            text = sep + sportLabel(s),
                            style = stageText(21, weight = 400),
                            color = StageColors.Muted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // This is read from page.config on every recomposition. The chip's label and selected
            // state follow whatever config the current page carries after toggleLeague.
            val isFollowed = vm.follows(page.config, page.leagueKey)
            SportsChip(
                label = stringResource(if (isFollowed) R.string.sports_following else R.string.sports_follow),
                selected = isFollowed,
                icon = OwnTVIcon.STAR,
                onClick = { vm.toggleLeague(page.leagueKey) },
            )
        }
        Row(
            Modifier.padding(top = 24.mpx).focusGroup(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.mpx),
        ) {
            // The order of the enum entries sets the tab order. Only TABLE gets tabFocus, which is
            // why the entry effect lands on it.
            LeagueTab.entries.forEach { t ->
                StageTab(
                    stringResource(
                        when (t) {
                            LeagueTab.TABLE -> R.string.sports_tab_table
                            LeagueTab.FIXTURES -> R.string.sports_tab_fixtures
                            LeagueTab.RESULTS -> R.string.sports_tab_results
                        },
                    ),
                    "",
                    selected = tab == t,
                    onClick = { tab = t },
                    modifier = if (t == LeagueTab.TABLE) Modifier.focusRequester(tabFocus) else Modifier,
                )
            }
        }
        Row(
            Modifier
                .fillMaxSize()
                .padding(top = 21.mpx),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(42.mpx),
        ) {
            // FIXTURES keeps only PRE matches and RESULTS only POST matches, latest first. The TABLE
            // tab lists this matchday's matches beside the standings.
            val matches = when (tab) {
                // Page matches come first, and distinctBy keeps the first copy of each key.
                // Example: the page has A (PRE), and the months add A again and C (PRE). The
                // result is the page's A plus C, ordered by ascending startMs.
                LeagueTab.FIXTURES -> (page.matches + months.flatMap { it.fixtures() }).distinctBy { it.key }
                    .filter { it.state == MatchState.PRE }.sortedBy { it.startMs }

                // This is built the same way as fixtures but keeps only POST matches.
                // sortedByDescending puts the latest start first.
                LeagueTab.RESULTS -> (page.matches + months.flatMap { it.results() }).distinctBy { it.key }
                    .filter { it.state == MatchState.POST }.sortedByDescending { it.startMs }

                // The table tab does no filtering or sorting. It shows page.matches in their given
                // order and in any state.
                LeagueTab.TABLE -> page.matches
            }
            // The standings column and the match column below both use weight(1f), so on this tab
            // they split the row's width evenly.
            if (tab == LeagueTab.TABLE) {
                LazyColumn(
                    Modifier
                        .weight(1f)
                        .fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 60.mpx),
                ) {
                    item {
                        StandingsHeader()
                    }
                    // If table or groups is null, only the header row appears. Group names are
                    // shown only when there is more than one group, so a single-group league lists
                    // its rows with no title.
                    page.table?.groups?.forEach { group ->
                        if (page.table.groups.size > 1) {
                            item {
                                Text(
                                    group.name,
                                    style = stageText(19, weight = 800),
                                    color = StageColors.Muted,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.padding(12.mpx),
                                )
                            }
                        }
                        // A row is highlighted when its team id is one of the followed teams from
                        // the config.
                        items(group.rows.size) { r ->
                            val row = group.rows[r]
                            StandingsLine(row, highlight = row.team.id in following)
                        }
                    }
                }
            }
            // This column takes the width left over. On the table tab it shares the row with the
            // standings, and on other tabs it is the whole row.
            Column(Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.sports_this_matchday),
                    style = stageText(25.5f, weight = 800),
                    color = StageColors.Text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .padding(start = 18.mpx, bottom = 9.mpx),
                )
                LazyColumn(
                    Modifier
                        .fillMaxSize()
                        .focusGroup(),
                    contentPadding = PaddingValues(bottom = 60.mpx),
                ) {
                    // LazyColumn keys must be unique within the list. distinctBy ensures this for
                    // fixtures and results, while the table tab depends on page.matches having
                    // distinct keys.
                    items(matches.size, key = { matches[it].key }) { idx ->
                        LeagueMatchRow(
                            matches[idx],
                            page.config.spoilerFree,
                            onClick = { onMatch(matches[idx]) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one match: a 72 mpx leading slot, then a title line and a status line. It reads locale and
 * context from the composition.
 */
@Composable
private fun LeagueMatchRow(
    m: Match,
    spoilerFree: Boolean,
    onClick: () -> Unit,
) {
    // Only the first configured locale is used to format the day label.
    val locale = LocalConfiguration.current.locales[0]
    val ctx = LocalContext.current
    StageRow(onClick, height = 84.mpx, modifier = Modifier.fillMaxWidth(), contentPadding = 18.mpx) {
        Box(Modifier.width(72.mpx), contentAlignment = Alignment.TopStart) {
            // A live match shows LiveMark in place of a day.
            if (m.isLive) {
                LiveMark("")
            } else {
                // When dayOf returns null, the localized "today" string is shown instead.
                val day = dayOf(m.startMs, locale) ?: stringResource(R.string.content_epg_today)
                Text(day, style = stageText(19, weight = 700), color = StageColors.Muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Column(Modifier.weight(1f)) {
            Text(
                if (m.state == MatchState.PRE || spoilerFree) {
                    MatchNotifications.pair(ctx, m)
                } else {
                    MatchNotifications.scoreLine(ctx, m)
                },
                style = stageText(20, weight = 700),
                color = StageColors.Text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                when {
                    // The branches run in order: a live match shows its clock, any other match
                    // that is not PRE shows statusText, and only PRE matches fall through to their
                    // start time.
                    m.isLive -> clockText(m)
                    m.state != MatchState.PRE -> m.statusText
                    else -> timeText(m.startMs)
                },
                style = stageText(18, weight = 400),
                color = StageColors.Muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

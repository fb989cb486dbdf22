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
import tv.own.owntv.core.sports.SportsCatalog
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
 * followed leagues, and what the playlist's channels show of sport right now.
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
) {
    val state = vm.hub.collectAsStateWithLifecycle().value
    val config = state.config
    var chip by remember { mutableStateOf<HubChip?>(null) }
    var tomorrow by remember { mutableStateOf(false) }
    val entryFocus = remember { FocusRequester() }
    // The shell asks the hub to take focus on entry; the last opened match, else the first tab.
    LaunchedEffect(Unit) {
        onEntryHook { runCatching { entryFocus.requestFocus() }.isSuccess }
        delay(60)
        runCatching { entryFocus.requestFocus() }
    }
    val ctx = LocalContext.current
    val sports = if (config.allSports) config.orderSports(SportsCatalog.sports) else vm.followedSports(config)
    val chips = (if (config.teams.isNotEmpty()) listOf<HubChip>(HubChip.MyTeams) else emptyList()) + sports.map { HubChip.One(it) }
    val teamIds = config.teams.map { it.id }.toSet()
    val day = if (tomorrow) state.board.tomorrow else state.board.today
    val matches = day.values.flatten().distinctBy { it.key }
        .filter { state.selectedLeagues.isEmpty() || it.feed in state.selectedLeagues }
        .filter { m ->
            when (val c = chip) {
                null -> true
                HubChip.MyTeams -> m.competitors.any { it.team.id in teamIds }
                is HubChip.One -> m.sport == c.sport
            }
        }
        .sortedWith(compareBy({ config.rankOf(it.sport, it.feed).first }, { config.rankOf(it.sport, it.feed).second }, { !it.isLive }, { it.startMs }))
    val focusMatch = lastMatchKey?.takeIf { k -> matches.any { it.key == k } }

    Column(
        modifier
            .fillMaxSize()
            .padding(top = 39.mpx, start = contentStart, end = 60.mpx)
            .onFocusChanged { if (it.hasFocus) onChildFocused() },
    ) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(21.mpx)) {
            Text(stringResource(R.string.sports_title), style = stageText(48, 800), color = StageColors.Text, maxLines = 1)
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
            StageTab(stringResource(R.string.content_epg_today), "", !tomorrow, { tomorrow = false },
                if (focusMatch == null) Modifier.focusRequester(entryFocus) else Modifier)
            StageTab(stringResource(R.string.sports_tomorrow), "", tomorrow, { tomorrow = true })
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
                SportsChip(label, selected = chip == c) { chip = if (chip == c) null else c }
            }
        }
        Row(
            Modifier.fillMaxSize().padding(top = 21.mpx),
            horizontalArrangement = Arrangement.spacedBy(42.mpx),
        ) {
            LazyColumn(
                Modifier.weight(1f).fillMaxSize().focusGroup(),
                contentPadding = PaddingValues(bottom = 60.mpx),
            ) {
                if (matches.isEmpty()) item {
                    Text(stringResource(R.string.sports_no_matches), style = stageText(21, 600), color = StageColors.Muted,
                        modifier = Modifier.padding(18.mpx))
                }
                // One heading per league, in the order the sort put its first match.
                matches.groupBy { it.feed }.forEach { (feed, list) ->
                    item(key = "league:$feed") {
                        Text(
                            leagueName(list.first()) ?: feed, style = stageText(19, 800), color = StageColors.Muted,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 18.mpx, top = 12.mpx, bottom = 6.mpx),
                        )
                    }
                    items(list.size, key = { list[it].key }) { i ->
                        val m = list[i]
                        val reminded = SportsViewModel.reminderKey(m.startMs, MatchNotifications.pair(ctx, m)) in state.reminders
                        HubMatchRow(
                            m, config.spoilerFree, reminded, onClick = { onOpenMatch(m) },
                            modifier = if (m.key == focusMatch) Modifier.focusRequester(entryFocus) else Modifier,
                        )
                    }
                }
            }
            // What the playlist's channels show of sport now; OK plays the first channel.
            if (state.hasPlaylist && state.onNow.isNotEmpty()) {
                LazyColumn(Modifier.width(600.mpx).fillMaxSize().focusGroup(), contentPadding = PaddingValues(bottom = 60.mpx)) {
                    item {
                        Text(stringResource(R.string.home_row_on_now), style = stageText(25.5f, 800), color = StageColors.Text,
                            modifier = Modifier.padding(start = 18.mpx, bottom = 9.mpx))
                    }
                    state.onNow.forEach { (sport, items) ->
                        items(items.size) { i ->
                            val item = items[i]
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
            if (m.isLive) LiveMark(clockText(m))
            else Text(
                if (m.state == MatchState.PRE) timeText(m.startMs) else m.statusText,
                style = stageText(19, 700), color = StageColors.Muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Crest(m.home?.team, 36)
        Text(
            if (m.state == MatchState.PRE || spoilerFree) MatchNotifications.pair(ctx, m) else MatchNotifications.scoreLine(ctx, m),
            style = stageText(20, 700), color = StageColors.Text, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Crest(m.away?.team, 36)
        if (m.off) StageTag(m.statusText)
        if (reminded) StageTag(stringResource(R.string.sports_reminder_set), stageAccent.accent)
    }
}
